/*
 * React Native package that registers one native module, a BriridorModule built on the given
 * context. A new module is created each time createNativeModules is called.
 */
package com.dallaren;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

public class BriridorPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(new BriridorModule(reactContext));
    }
}
