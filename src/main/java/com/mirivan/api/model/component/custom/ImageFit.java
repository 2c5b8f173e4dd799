package com.mirivan.api.model.component.custom;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonClass;

/**
 * This enum is used to ensure the metadata for image scaling is properly mapped for the renderer
 * component to use; when new scaling values are supported via server metadata, update here accordingly
 */
@JsonClass(generateAdapter = false)
public enum ImageFit {

    /**
     * Scaling mode that scales the image to fit the bounds of the containing view
     */
    @Json(name = "fit")
    FIT,

    /**
     * Scaling mode that scales the image to fill the bounds of the containing view, cropping
     * portions of the image that are outside of bounds
     */
    @Json(name = "fill")
    FILL,

    /**
     * Fallback value for unsupported or missing resources
     */
    @Json(name = "")
    UNSUPPORTED
}
