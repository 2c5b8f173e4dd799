package com.mirivan.api.model.component.custom;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonClass;

/**
 * This enum is used to ensure the metadata for orientation is properly mapped for the renderer
 * component to use; when new orientations are supported via server metadata, update here accordingly
 */
@JsonClass(generateAdapter = false)
public enum Orientation {

    /**
     * Vertical layout.
     */
    @Json(name = "vertical")
    VERTICAL,

    /**
     * Horizontal layout.
     */
    @Json(name = "horizontal")
    HORIZONTAL,

    // MARK: - Fallback

    /**
     * Fallback value for unsupported or missing resources
     */
    @Json(name = "")
    UNSUPPORTED
}
