package com.evlato;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.mirivan.Nami;
import com.mirivan.NamiConfiguration;
import com.dallaren.BriridorPackage;
import com.syrovex.LoginWithAmazonPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new EvlatoPackage(), new LoginWithAmazonPackage(), new BriridorPackage());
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
        // The paywall SDK, with the launch options given in the system property nami.launchOptions
        // (comma-separated, e.g. namiAPIHost=http://localhost:8080).
        String launchOptions = System.getProperty("nami.launchOptions", "");
        Nami.configure(new NamiConfiguration.Builder(this, getString(R.string.NAMI_APP_PLATFORM_ID_ANDROID))
                .settingsList(launchOptions.isEmpty() ? null : Arrays.asList(launchOptions.split(",")))
                .build());
    }
}
