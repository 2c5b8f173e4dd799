package com.mirivan.api.model.component.custom;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonClass;

@JsonClass(generateAdapter = false)
public enum ComponentType {

    /**
     * Text component
     */
    @Json(name = "text")
    TEXT,

    /**
     * Container component
     */
    @Json(name = "container")
    CONTAINER,

    /**
     * Grid container
     */
    @Json(name = "responsiveGrid")
    RESPONSIVE_GRID,

    /**
     * Spacer container
     */
    @Json(name = "spacer")
    SPACER,

    /**
     * A component that represents a touchable/recognizable button element for the display of child components
     */
    @Json(name = "button")
    BUTTON,

    /**
     * An image component, which for now is generic
     */
    @Json(name = "image")
    IMAGE,

    /// An video component, which for now is generic
    @Json(name = "videoUrl")
    VIDEO,

    /**
     * An svg image component. Differs from image in that we need additional capabilities for
     * downloading and supporting native-esque svg rendering
     */
    @Json(name = "svgImage")
    SVG_IMAGE,

    @Json(name = "symbol")
    SYMBOL,

    /**
     * This is the only hyphenated name in this enum. The hyphen must stay so the name matches the
     * metadata.
     */
    @Json(name = "text-list")
    TEXT_LIST,

    /**
     * A component with transient state that can dynamically replace data within its contained
     * children for the purpose of visually reflecting the state's underlying products
     */
    @Json(name = "productContainer")
    PRODUCT_CONTAINER,

    /**
     * A conditional component, which uses conditions provided by the client to match against specific
     * component values to control the active state of a component and its contained
     * children
     */
    @Json(name = "condition")
    CONDITION,

    /**
     * A carousel component, containing spatially-bound horizontal scroll view
     */
    @Json(name = "carouselContainer")
    CAROUSEL_CONTAINER,

    /**
     * A Stack component, containing elements that can be rendered ontop of its predecessor
     */
    @Json(name = "stack")
    STACK,

    /**
     * A component that displays a picker
     */
    @Json(name = "segmentPicker")
    SEGMENT_PICKER,

    /**
     * A component that represents a picker item
     */
    @Json(name = "segmentPickerItem")
    SEGMENT_PICKER_ITEM,

    /**
     * A component that represents a collapsible container
     */
    @Json(name = "collapseContainer")
    COLLAPSIBLE_CONTAINER,

    // MARK: - Media Player Components

    @Json(name = "playPauseButton")
    PLAY_PAUSE_BUTTON,

    /**
     * This is a media player control like PLAY_PAUSE_BUTTON, but it has its own component type.
     */
    @Json(name = "volumeButton")
    VOLUME_BUTTON,

    /**
     * Fallback value for unsupported or missing components
     */
    @Json(name = "")
    UNSUPPORTED
}
