// Stand-in for React Native's host: an Application that holds a React Native host.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
