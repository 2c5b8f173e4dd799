// Stand-in for React Native's bridge: the React context over the application.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    public void onHostResume(Activity activity) {
        setCurrentActivity(activity);
    }

    public void onHostDestroy() {
        setCurrentActivity(null);
    }
}
