/*
 * Holds the DASH manifest element and attribute names, segment URL template identifiers and a time
 * sentinel, so the DASH parser can match manifest nodes by shared strings.
 */
package com.briridor.common.internal.dashparser

internal object DashConstants {
    /**
     * The backslashes stop Kotlin string templating, so the value is two literal dollar
     * characters.
     */
    const val ESCAPED_DOLLAR = "\$\$" //Escaped "$" sign in the url

    /**
     * Formats a number with a minimum width of one, so 7 becomes "7" with no padding.
     */
    const val DEFAULT_FORMAT_TAG = "%01d"

    /*Dash manifest Tags*/
    const val PERIOD = "Period"
    const val ADAPTATION_SET = "AdaptationSet"
    const val REPRESENTATION = "Representation"
    const val REPRESENTATION_ID = "RepresentationID"
    const val INITIALIZATION = "Initialization"
    const val SEGMENT_BASE = "SegmentBase"
    const val SEGMENT_TEMPLATE = "SegmentTemplate"
    const val SEGMENT_LIST = "SegmentList"
    const val SEGMENT_URL = "SegmentURL"
    /**
     * This lowercase attribute name differs from the INITIALIZATION element tag only in case, so
     * matching must stay case-sensitive.
     */
    const val INITIALIZATION_TEMPLATE = "initialization"

    /*Dash Period attributes*/
    const val PERIOD_DURATION = "duration"
    const val PERIOD_START = "start"

    /*Common Dash Attributes*/
    const val ID = "id"
    const val WIDTH = "width"
    const val HEIGHT = "height"
    const val TIMESCALE = "timescale"
    const val START_NUMBER = "startNumber"
    const val SOURCE_URL = "sourceURL"
    const val RANGE = "range"

    /*Representation Attributes*/
    const val MPD_DURATION = "mediaPresentationDuration"
    const val MIMETYPE = "mimeType"
    const val LANGUAGE = "lang"
    const val BANDWIDTH = "bandwidth"
    const val CODECS = "codecs"
    /**
     * Differs from BANDWIDTH only by its capital letter.
     */
    const val BANDWIDTH_PARAM = "Bandwidth"

    const val SUPPLEMENTAL_PROPERTY = "SupplementalProperty"

    const val CONTENT_PROTECTION = "ContentProtection"

    const val BASE_URL = "BaseURL"

    /**
     * Equals Long.MIN_VALUE + 1.
     */
    const val TIME_UNSET = -9223372036854775807L

    /*Template Attributes */
    const val MEDIA_RANGE = "mediaRange"
    const val NUMBER = "Number"
    const val TIME = "Time"
    const val MEDIA = "media"

    /*Time Line*/
    const val SEGMENT_TIMELINE = "SegmentTimeline"
    /**
     * In a SegmentTimeline, each S entry carries the t, d and r attributes named below.
     */
    const val TIMELINE_SEGMENT = "S"
    const val TIMELINE_DURATION = "d"
    const val TIMELINE_TIME = "t"
    const val TIMELINE_REPEAT = "r"

    const val DASH_LC = "NDdjM2RmODMtYzky"
}
