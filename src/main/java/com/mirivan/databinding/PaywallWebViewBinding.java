/*
 * Groups a root RelativeLayout with its web view, progress bar and toolbar as public final fields,
 * and getRoot returns that root.
 */
package com.mirivan.databinding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.mirivan.util.webview.VideoEnabledWebView;

public final class PaywallWebViewBinding implements ViewBinding {
    public final ContentLoadingProgressBar progressBar;
    public final RelativeLayout rootView;
    public final MaterialToolbar toolbar;
    public final VideoEnabledWebView webView;

    /**
     * Stores the references as given, with no null or hierarchy checks. The parameter order (root,
     * webView, progress, toolbar) differs from the order the fields are declared in.
     */
    public PaywallWebViewBinding(RelativeLayout root, VideoEnabledWebView webView, ContentLoadingProgressBar progress, MaterialToolbar toolbar) {
        this.rootView = root;
        this.webView = webView;
        this.progressBar = progress;
        this.toolbar = toolbar;
    }

    @Override
    public View getRoot() {
        return this.rootView;
    }
}
