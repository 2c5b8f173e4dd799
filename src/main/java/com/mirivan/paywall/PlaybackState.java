/*
 * Holds just two playback states, playing and paused, with no stopped state.
 */
package com.mirivan.paywall;

public enum PlaybackState {
    PLAYING,
    PAUSED
}
