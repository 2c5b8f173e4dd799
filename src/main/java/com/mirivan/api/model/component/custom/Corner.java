package com.mirivan.api.model.component.custom;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonClass;

/**
 * Enum of the available corner representations in the Paywall model
 */
@JsonClass(generateAdapter = false)
public enum Corner {

    /**
     * Upper left corner of the target component
     */
    @Json(name = "upperLeft")
    UPPER_LEFT("upperLeft"),

    /**
     * Upper right corner of the target component
     */
    @Json(name = "upperRight")
    UPPER_RIGHT("upperRight"),

    /**
     * Lower left corner of the target component
     */
    @Json(name = "lowerLeft")
    LOWER_LEFT("lowerLeft"),

    /**
     * Lower right corner of the target component
     */
    @Json(name = "lowerRight")
    LOWER_RIGHT("lowerRight"),

    /**
     * Fallback value for unsupported or missing resources
     */
    @Json(name = "")
    UNSUPPORTED("");

    private final String value;

    Corner(String value) {
        this.value = value;
    }

    /**
     * Returns the empty string for UNSUPPORTED.
     */
    public final String getValue() {
        return value;
    }

}
