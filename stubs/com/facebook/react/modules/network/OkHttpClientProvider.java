// Stand-in for React Native's networking: hands RN's networking its client, from the factory the
// app installs.
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public class OkHttpClientProvider {
    private static OkHttpClientFactory factory;

    public static void setOkHttpClientFactory(OkHttpClientFactory factory) {
        OkHttpClientProvider.factory = factory;
    }

    public static OkHttpClient createClient() {
        if (factory != null) return factory.createNewNetworkModuleClient();
        return new OkHttpClient.Builder().cookieJar(new ReactCookieJarContainer()).build();
    }
}
