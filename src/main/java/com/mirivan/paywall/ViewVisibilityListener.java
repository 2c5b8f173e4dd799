/*
 * Mirrors a hidden flag onto an Android view by switching its visibility.
 */
package com.mirivan.paywall;

import android.view.View;

import com.mirivan.util.webview.WebViewStateHandler;

public final class ViewVisibilityListener implements WebViewStateHandler.VisibilityListener {

    public final View view;

    public ViewVisibilityListener(View view) {
        this.view = view;
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        // 8 is View.GONE and 0 is View.VISIBLE, so a hidden view also takes no layout space.
        this.view.setVisibility(hidden ? 8 : 0);
    }
}
