package com.mirivan.api.model.component.custom;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonClass;

/**
 * Only center-top is recognized; any other anchor needs a new constant here.
 */
@JsonClass(generateAdapter = false)
public enum AnchorPosition {

    /**
     * Centered alignment for the top of the screen
     */
    @Json(name= "center-top")
    CENTER_TOP,

    /**
     * Fallback value for unsupported or missing resources
     */
    @Json(name = "")
    UNSUPPORTED

}
