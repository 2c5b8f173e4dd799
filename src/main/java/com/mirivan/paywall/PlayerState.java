/*
 * Lists eight player states: idle, loading, playing, paused, ended, changed, resumed and cued.
 */
package com.mirivan.paywall;

public enum PlayerState {
    IDLE,
    LOADING,
    PLAYING,
    PAUSED,
    ENDED,
    CHANGED,
    RESUMED,
    CUED
}
