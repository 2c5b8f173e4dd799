/*
 * Adds a User-Agent, a JSON Content-Type and caller-supplied headers to each outgoing OkHttp
 * request before passing it on. The nested factory builds the User-Agent from app and device build
 * details, then uses the client info map as the extra headers.
 */
package com.mirivan.api

import android.content.Context
import android.os.Build
import com.mirivan.util.extensions.AppInfo
import okhttp3.Interceptor
import okhttp3.Response

public class HeaderInterceptor(
    private val userAgent: String,
    private val headers: Map<String, String>,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .addHeader("User-Agent", userAgent)
            .addHeader("Content-Type", "application/json")

        // addHeader appends rather than replaces, so a map key such as User-Agent adds a second
        // header of that name.
        headers.forEach {
            request.addHeader(it.key, it.value)
        }

        return chain.proceed(request.build())
    }

    public object HeaderInterceptorFactory {

        public fun create(context: Context, clientInfoMap: LinkedHashMap<String, String>): HeaderInterceptor {
            val appName = AppInfo.appName(context) ?: "Unknown"
            val appVersion = AppInfo.appVersion(context) ?: "Unknown"
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            val sdkInt = Build.VERSION.SDK_INT
            val release = Build.VERSION.RELEASE
            val okHttpVersion = "4.10.0"
            // Example: app Foo 1.2 with manufacturer Acme, model M1, SDK 34 and Android 14 gives
            // Foo/1.2 okhttp/4.10.0 (Acme; M1; SDK 34; Android 14).
            val userAgent = "$appName/$appVersion okhttp/$okHttpVersion (" +
                    "$manufacturer; $model; SDK $sdkInt; Android $release)"

            return HeaderInterceptor(
                userAgent,
                clientInfoMap
            )
        }
    }
}
