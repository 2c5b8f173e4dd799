package com.evlato;

import com.facebook.react.bridge.JSConsole;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * The app's start on Robolectric: MainApplication from the manifest, then MainActivity; then
 * JavaScript's part, played from standard input (see README).
 */
@RunWith(AppRunner.class)
public class AppStart {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the app and runs each line of {@code in} as JavaScript (or, for Car lines, the car) would. */
    static ServiceHost run(BufferedReader in, PrintStream out) throws IOException {
        return run(in, out, new ServiceHost(RuntimeEnvironment.getApplication()));
    }

    /** As {@link #run(BufferedReader, PrintStream)}, with the services of an app already started. */
    static ServiceHost run(BufferedReader in, PrintStream out, ServiceHost services) throws IOException {
        CarHost car = new CarHost(RuntimeEnvironment.getApplication(), out);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainApplication app = (MainApplication) activity.getApplication();
        JSConsole.run(app.getReactNativeHost().getReactInstanceManager(), car.lines(in), out, services::run);
        return services;
    }

    @Test
    public void start() throws IOException {
        run(new BufferedReader(new InputStreamReader(System.in)), System.out);
    }
}
