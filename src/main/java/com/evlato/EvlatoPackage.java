/*
 * Hands React Native the app's own native modules; MainApplication lists this package among its
 * packages so the bridge can create them.
 */
package com.evlato;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.valsafen.evlato.EvlatoAndroidAutoModule;

import java.util.Arrays;
import java.util.List;

public class EvlatoPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A fixed-size list; both modules share the bridge's context.
        return Arrays.asList(new RestrictedBatteryModule(reactContext), new EvlatoAndroidAutoModule(reactContext));
    }
}
