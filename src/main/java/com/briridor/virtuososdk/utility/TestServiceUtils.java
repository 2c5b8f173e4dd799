package com.briridor.virtuososdk.utility;

/**
 * The SDK's test modes.
 */
public final class TestServiceUtils {
    private TestServiceUtils() {
    }

    /** Whether the service is only ever run through WorkManager (a test mode; off in an app). */
    public static boolean testWorkmanagerMode() {
        return false;
    }
}
