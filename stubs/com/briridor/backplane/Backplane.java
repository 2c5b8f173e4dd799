// Stand-in for the download SDK's backplane server, which issues the SDK's licence: it always refuses, in the backplane's own error form.
package com.briridor.backplane;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.startup.Initializer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Started with the app (androidx.startup), it serves the localhost port of the manifest's
 * BRIRIDOR_SERVER_URL. Every request gets HTTP 200 with a response_header whose response_code is
 * -3 (invalid credentials): this backplane knows no account, so it registers no device and issues
 * no licence.
 */
public class Backplane implements Initializer<Backplane> {
    private static final String TAG = "Backplane";
    private static HttpServer server;

    @Override
    public Backplane create(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String url = info.metaData == null ? null : info.metaData.getString("BRIRIDOR_SERVER_URL");
            if (url != null) start(URI.create(url));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "No manifest for the backplane URL", e);
        }
        return this;
    }

    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        return Collections.emptyList();
    }

    private static synchronized void start(URI url) {
        if (server != null || !"localhost".equals(url.getHost())) return;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
        } catch (IOException e) {
            Log.w(TAG, "Cannot serve " + url, e);
            return;
        }
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = ("{\"response_header\":{\"timestamp\":" + System.currentTimeMillis() / 1000
                    + ",\"response_code\":-3,\"response_string\":\"invalid credentials\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
