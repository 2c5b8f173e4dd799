package com.mirivan.internal;

/**
 * Returns the environment name string for the given environment value.
 */
public final class EnvironmentNames {
    /**
     * Only 1 and 2 are valid; any other value throws NullPointerException.
     */
    public static String environmentName(int environment) {
        switch (environment) {
            case 1:
                return "sandbox";
            case 2:
                return "production";
            default:
                throw null;
        }
    }
}
