// Stand-in for the media player library's constants class C (bundled with the download SDK); only TIME_UNSET.
package com.briridor.exoplayer.com.google.android.exoplayer2;

public final class C {
    /** A time or duration that is not set. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {}
}
