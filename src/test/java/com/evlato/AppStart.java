package com.evlato;

import android.os.Environment;
import com.facebook.react.bridge.JSConsole;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import com.mirivan.server.NamiApiServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.io.PrintStream;

/**
 * The app's start on Robolectric: MainApplication from the manifest, then MainActivity; then
 * JavaScript's part, played from standard input (see README).
 */
@RunWith(AppRunner.class)
public class AppStart {
    public static void main(String[] args) throws IOException {
        // The paywall SDK's API server stand-in, serving the data folder that nami.data names.
        if (System.getProperty("nami.data") != null) {
            NamiApiServer server = new NamiApiServer(new File(System.getProperty("nami.data")), 0);
            System.setProperty("nami.launchOptions", "namiAPIHost=" + server.url());
        }
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the app and runs each line of {@code in} as JavaScript (or, for Car lines, the car; for Paywall lines, the host app) would. */
    static ServiceHost run(BufferedReader in, PrintStream out) throws IOException {
        return run(in, out, new ServiceHost(RuntimeEnvironment.getApplication()));
    }

    /** As {@link #run(BufferedReader, PrintStream)}, with the services of an app already started. */
    static ServiceHost run(BufferedReader in, PrintStream out, ServiceHost services) throws IOException {
        CarHost car = new CarHost(RuntimeEnvironment.getApplication(), out);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainApplication app = (MainApplication) activity.getApplication();
        JSConsole.run(app.getReactNativeHost().getReactInstanceManager(), new PaywallHost(out).lines(car.lines(in)), out, services::run);
        return services;
    }

    @Test
    public void start() throws IOException {
        // The device's shared storage is there, as on a phone (the download SDK keeps its media on it).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServiceHost services = new ServiceHost(RuntimeEnvironment.getApplication());
        run(standardInput(services), System.out, services);
    }

    /** Standard input, read on its own thread; while the next line is awaited the app's main thread runs on, as on a phone. */
    private static BufferedReader standardInput(ServiceHost services) {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        String end = new String("end");
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) lines.add(line + "\n");
            } catch (IOException ignored) {
            }
            lines.add(end);
        });
        reader.setDaemon(true);
        reader.start();
        return new BufferedReader(new Reader() {
            private String chunk = "";

            @Override
            public int read(char[] buffer, int offset, int length) throws IOException {
                try {
                    while (chunk != null && chunk.isEmpty()) {
                        String next = lines.poll(50, TimeUnit.MILLISECONDS);
                        if (next == null) services.run();
                        else chunk = next == end ? null : next;
                    }
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                if (chunk == null) return -1;
                int n = Math.min(length, chunk.length());
                chunk.getChars(0, n, buffer, offset);
                chunk = chunk.substring(n);
                return n;
            }

            @Override
            public void close() {
            }
        });
    }
}
