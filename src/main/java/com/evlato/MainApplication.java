package com.evlato;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.syrovex.LoginWithAmazonPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new EvlatoPackage(), new LoginWithAmazonPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // RN's networking builds its client through this factory, so each request carries the
        // Evlato-User-Agent header.
        OkHttpClientProvider.setOkHttpClientFactory(new UserAgentClientFactory(getString(R.string.app_name)));
    }
}
