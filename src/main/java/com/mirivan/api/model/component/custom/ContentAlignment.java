package com.mirivan.api.model.component.custom;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonClass;

/**
 * Enum of the available alignment representations in the Paywall model
 */
@JsonClass(generateAdapter = false)
public enum ContentAlignment {

    /**
     * leading alignment (dependent on local). For left on containers where this is important. For
     * parentText, this represents LayoutDirection.leftToRight leading alignment
     */
    @Json(name = "left")
    LEFT("left"),

    /**
     * Center alignment.
     */
    @Json(name = "center")
    CENTER("center"),

    /**
     * trailing alignment (dependent on local). For right on containers where this is important. For
     * parentText, this represents LayoutDirection.leftToRight trailing alignment
     */
    @Json(name = "right")
    RIGHT("right"),

    /**
     * top alignment, leading for vertical.
     */
    @Json(name = "top")
    TOP("top"),

    /**
     * bottom alignment, trailing for vertical.
     */
    @Json(name = "bottom")
    BOTTOM("bottom"),

    /**
     * Fallback value for unsupported or missing resources
     */
    @Json(name = "")
    UNSUPPORTED("");

    private final String value;

    private ContentAlignment(String value) {
        this.value = value;
    }

    /**
     * Returns the empty string for UNSUPPORTED, not null.
     */
    public final String getValue() {
        return this.value;
    }
}
