/*
 * Holds a video URL together with an optional, nullable display name.
 */
package com.mirivan.paywall.model

data class NamiAppSuppliedVideoDetails(val url: String, val name: String?)
