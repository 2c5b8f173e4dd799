/*
 * Supplies React Native's network module with OkHttp clients that use React's cookie jar container
 * and add an app-name user-agent header to every request.
 */
package com.evlato;

import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.ReactCookieJarContainer;

import okhttp3.OkHttpClient;

public class UserAgentClientFactory implements OkHttpClientFactory {
    String mAppName;

    public UserAgentClientFactory(String appName) {
        super();
        this.mAppName = appName;
    }

    @Override
    public OkHttpClient createNewNetworkModuleClient() {
        // Each call builds a fresh client with its own cookie jar and interceptor instances.
        return new OkHttpClient.Builder()
                .cookieJar(new ReactCookieJarContainer())
                .addNetworkInterceptor(new UserAgentInterceptor(mAppName))
                .build();
    }
}
