// Stand-in for the media player library's Util class (bundled with the download SDK); the two members the DASH hash parser calls.
package com.briridor.exoplayer.com.google.android.exoplayer2.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Util {
    private static final Pattern XS_DURATION = Pattern.compile(
            "^(-)?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?$");

    private Util() {}

    /** Returns numerator / denominator rounded up. */
    public static long ceilDivide(long numerator, long denominator) {
        return (numerator + denominator - 1) / denominator;
    }

    /**
     * Parses an xs:duration such as "PT1H2M3.5S" into milliseconds (a year counts 365 days, a
     * month 30). A value that isn't an xs:duration is read as seconds.
     */
    public static long parseXsDuration(String value) {
        Matcher m = XS_DURATION.matcher(value);
        if (!m.matches()) {
            return (long) (Double.parseDouble(value) * 1000);
        }
        double seconds = 0;
        double[] unit = {365 * 86400d, 30 * 86400d, 86400d, 3600d, 60d, 1d};
        for (int i = 0; i < unit.length; i++) {
            String part = m.group(i + 2);
            if (part != null && !part.isEmpty()) seconds += Double.parseDouble(part) * unit[i];
        }
        long ms = (long) (seconds * 1000);
        return m.group(1) != null ? -ms : ms;
    }
}
