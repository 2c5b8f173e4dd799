// Stand-in for React Native's host: the activity that shows the JavaScript app.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
    private ReactInstanceManager instanceManager() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!instanceManager().hasStartedCreatingInitialContext()) {
            instanceManager().createReactContextInBackground();
        }
    }

    /**
     * Pauses go nowhere: unlike React Native, nothing here calls the instance's onHostPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        instanceManager().onHostResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instanceManager().onHostDestroy();
    }
}
