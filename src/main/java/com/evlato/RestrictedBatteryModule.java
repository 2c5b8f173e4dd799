/*
 * A React Native native module that exposes two methods to JavaScript under the name returned by
 * getName. isBackgroundRestricted reports through a callback whether the system has restricted the
 * app's background work. getScreenDimensions returns, synchronously, the window size minus the
 * system insets, converted to density-independent units.
 */
package com.evlato;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Rect;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class RestrictedBatteryModule extends ReactContextBaseJavaModule {
    private ReactApplicationContext reactContext;
    RestrictedBatteryModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @NonNull
    @Override
    public String getName() {
        return "RestrictedBatteryModule";
    }

    @ReactMethod
    public void isBackgroundRestricted(Callback callback)  {
        ActivityManager mgr = (ActivityManager) reactContext.getSystemService(Context.ACTIVITY_SERVICE);
        Boolean isRestricted = false;

        if (mgr != null) {
            isRestricted = mgr.isBackgroundRestricted();
        }
        callback.invoke(isRestricted);
    }

    /**
     * A blocking synchronous method runs on the JS thread and returns its map directly, so it must
     * stay cheap.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getScreenDimensions() {
        final WindowManager wm = (WindowManager) getReactApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);

        // getCurrentWindowMetrics needs API level 30.
        final WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
        final WindowInsets windowInsets = windowMetrics.getWindowInsets();
        final Rect bounds = windowMetrics.getBounds();
        final int screenWidth = bounds.width();
        final int screenHeight = bounds.height();
        final int insetsWidth = windowInsets.getSystemWindowInsetLeft() + windowInsets.getSystemWindowInsetRight();
        final int insetsHeight = windowInsets.getSystemWindowInsetTop() + windowInsets.getSystemWindowInsetBottom();

        final float density = getReactApplicationContext().getResources().getDisplayMetrics().density;

        WritableMap resultMap = Arguments.createMap();
        // Dividing by density converts pixels to dp. For example, bounds of 1080×2400 with side
        // insets of 0, top 63 and bottom 126 at density 2.625 give a width of about 411.43 and a
        // height of 2211 / 2.625 ≈ 842.29.
        resultMap.putDouble("width", (screenWidth - insetsWidth) / density);
        resultMap.putDouble("height", (screenHeight - insetsHeight) / density);

        return resultMap;
    }
}
