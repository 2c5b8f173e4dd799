/*
 * Exposes LoginWithAmazonModule to React Native: createNativeModules returns a one-element list
 * holding a new module built on the bridge's context.
 */
package com.syrovex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

public class LoginWithAmazonPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(new LoginWithAmazonModule(reactContext));
    }
}
