/*
 * Checks the app's native module and networking client end to end, under AppRunner. Each test
 * feeds JavaScript lines to AppStart.run through js, which joins them with newlines and returns
 * what the run printed. The test then compares that output with the expected text. The networking
 * test also reads back the request that a local MockWebServer received.
 */
package com.evlato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(AppRunner.class)
public class MainApplicationTest {
    /** Starts the app and plays the given JavaScript lines; returns what they printed. */
    static String js(String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AppStart.run(new BufferedReader(new StringReader(String.join("\n", lines))), new PrintStream(out, true));
        return out.toString();
    }

    @Test
    public void isBackgroundRestrictedAnswersItsCallback() throws Exception {
        assertEquals("RestrictedBatteryModule.isBackgroundRestricted -> callback [false]\n",
                js("RestrictedBatteryModule.isBackgroundRestricted()"));
    }

    @Test
    public void screenDimensionsAreInDp() throws Exception {
        // Robolectric's default screen: 320x470 dp at density 1.
        assertEquals("RestrictedBatteryModule.getScreenDimensions -> {\"width\":320,\"height\":470}\n",
                js("RestrictedBatteryModule.getScreenDimensions()"));
    }

    @Test
    public void networkingClientSendsTheUserAgentHeader() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // One queued response answers the single fetch, and takeRequest below returns the
            // request that fetched it.
            server.enqueue(new MockResponse().setBody("ok"));
            String url = server.url("/").toString();
            // The script sets Evlato-User-Agent to "js". The server should receive it prefixed
            // with the app name, version and Build.MODEL, for example "Evlato/1.90.0 <model> js".
            String out = js("fetch(\"" + url + "\", {\"headers\": {\"Evlato-User-Agent\": \"js\"}})");
            assertEquals("fetch " + url + " -> 200 ok\n", out);
            assertEquals("Evlato/1.90.0 " + Build.MODEL + " js", server.takeRequest().getHeader("Evlato-User-Agent"));
        }
    }
}
