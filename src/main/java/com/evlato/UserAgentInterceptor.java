package com.evlato;

import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class UserAgentInterceptor implements Interceptor {

    static  final String CustomUserAgent = "Evlato-User-Agent";
    private final String mAppName;

    public UserAgentInterceptor(String appName)
    {
        super();
        // Null or empty names fall back to "Evlato".
        mAppName = TextUtils.isEmpty(appName) ? "Evlato" : appName;
    }


    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        String orig = request.header(CustomUserAgent);
        String replacement = mAppName + "/1.90.0 " + android.os.Build.MODEL;
        if (!TextUtils.isEmpty(orig))
        {
            // Any value set by the caller is kept after ours, giving e.g. "Evlato/1.90.0 <model>
            // <caller value>".
            replacement += " " + orig;
        }

        // Remove before adding so the request carries exactly one value of this header.
        request = request.newBuilder()
                .removeHeader(CustomUserAgent)
                .addHeader(CustomUserAgent, replacement)
                .build();

        return chain.proceed(request);
    }
}
