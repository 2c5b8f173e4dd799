package com.mirivan.api.model.component.custom;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonClass;

/**
 * Enum of the available edge representations in the Paywall model
 */
@JsonClass(generateAdapter = false)
public enum Edge {

    /**
     * left edge of the target component
     */
    @Json(name = "left")
    LEFT("left"),

    /**
     * right edge of the target component
     */
    @Json(name = "right")
    RIGHT("right"),

    /**
     * top edge of the target component
     */
    @Json(name = "top")
    TOP("top"),

    /**
     * bottom edge of the target component
     */
    @Json(name = "bottom")
    BOTTOM("bottom"),

    /**
     * Fallback value for unsupported or missing resources
     */
    @Json(name = "")
    UNSUPPORTED("");

    private final String value;

    Edge(String value) {
        this.value = value;
    }

}
