/*
 * Maps refresh codes 1 to 9 to fixed durations in seconds, from 3600 (one hour) through 86400 (one
 * day) up to 7776000 (ninety days), each longer than the one before.
 */
package com.mirivan.rfv;

public final class RefreshIntervals {
    /**
     * Returns the corresponding time interval in seconds.
     */
    public static long toIntervalSeconds(int refreshInterval) {
        switch (refreshInterval) {
            case 1:
                return 3600L;
            case 2:
                return 10800L;
            case 3:
                return 43200L;
            case 4:
                return 86400L;
            case 5:
                return 259200L;
            case 6:
                return 604800L;
            case 7:
                return 2592000L;
            case 8:
                return 5184000L;
            case 9:
                return 7776000L;
            // Any other code, including 0 and negatives, reaches throw null, which raises
            // NullPointerException.
            default:
                throw null;
        }
    }
}
