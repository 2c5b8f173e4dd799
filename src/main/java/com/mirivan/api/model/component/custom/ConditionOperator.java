package com.mirivan.api.model.component.custom;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonClass;

/**
 * This enum is used to ensure the metadata for condition operators is properly mapped for the renderer
 * component to use; when new operators are supported via server metadata, update here accordingly
 */
@JsonClass(generateAdapter = false)
public enum ConditionOperator {

    /**
     * Evaluates to true if the values are equal, false otherwise.
     */
    @Json(name = "equals")
    EQUALS,

    /**
     * Evaluates to true if the values are not equal, false otherwise.
     */
    @Json(name = "notEquals")
    NOT_EQUALS,

    /**
     * Evaluates to true if the expected value exists within the target, false otherwise.
     */
    @Json(name = "contains")
    CONTAINS,

    /**
     * Read from the name notContains, camel-cased like notEquals and notSet. An unknown operator
     * maps to UNSUPPORTED.
     */
    @Json(name = "notContains")
    NOT_CONTAINS,

    /**
     * Returns true if the target value is set, false otherwise.
     */
    @Json(name = "set")
    SET,

    /**
     * Returns true if the target value is not set, false otherwise.
     */
    @Json(name = "notSet")
    NOT_SET,

    // MARK: - Fallback

    /**
     * Fallback value for unsupported or missing resources
     */
    @Json(name = "")
    UNSUPPORTED
}
