/*
 * Keeps one static, mutable ExoPlayer reference, null until something assigns it.
 */
package com.mirivan.paywall;

import com.google.android.exoplayer2.ExoPlayer;

public final class PlayerHolder {
    public static ExoPlayer player;
}
