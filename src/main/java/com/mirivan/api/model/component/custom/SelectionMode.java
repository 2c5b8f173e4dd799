package com.mirivan.api.model.component.custom;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonClass;

/**
 * Enum of available SegmentPicker selection modes
 */
@JsonClass(generateAdapter = false)
public enum SelectionMode {

    /**
     * Selects a subset of the items in the segment picker
     */
    @Json(name = "subset")
    SUBSET,

    /**
     * Selects all items in the segment picker
     */
    @Json(name = "all")
    ALL
}
