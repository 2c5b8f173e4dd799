/*
 * Converts PaywallDisplayOptions to and from JSON with Moshi, mapping each snake_case key to one
 * constructor parameter. fromJson reads the object once, matching each key against nameOptions by
 * index and keeping its value in a nullable local. It builds the result only after the object
 * ends, so keys may come in any order. A JSON null for a known key, or a missing key, throws,
 * while unknown keys are skipped. toJson writes all seven keys in a fixed order and throws on a
 * null value.
 */
package com.mirivan.paywall

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Moshi adapter for [PaywallDisplayOptions]
 */
internal class PaywallDisplayOptionsJsonAdapter(moshi: Moshi) : JsonAdapter<PaywallDisplayOptions>() {
    /**
     * The index of each name here must match the when branches in fromJson: allow_closing is 0 and
     * skus_in_scrollable_region is 6. Reordering this list without the branches would store values
     * in the wrong fields.
     */
    private val nameOptions =
        JsonReader.Options.of(
            "allow_closing", "restore_control", "sign_in_control", "use_bottom_overlay",
            "scrollable_region_size", "show_nami_purchase_success_message", "skus_in_scrollable_region")

    /**
     * One Boolean adapter is shared by all six Boolean keys, both for reading and for writing.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.java, emptySet(), "allowClosing")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "scrollableRegionSize")

    override fun fromJson(reader: JsonReader): PaywallDisplayOptions {
        reader.beginObject()
        // Each local stays null until its key is read, which is how an absent key is detected when
        // the result is built.
        var allowClosing: Boolean? = null
        var restoreControl: Boolean? = null
        var signInControl: Boolean? = null
        var useBottomOverlay: Boolean? = null
        var scrollableRegionSize: String? = null
        var shouldShowNamiPurchaseSuccessMessage: Boolean? = null
        var showSkusInScrollableRegion: Boolean? = null
        // If a key appears twice, the later value overwrites the earlier one.
        while (reader.hasNext()) {
            // selectName gives the index of the matching option, or -1 for any other key.
            when (reader.selectName(nameOptions)) {
                -1 -> {
                    // An unknown key needs both its name and its value skipped before the loop
                    // reads the next entry, e.g. {"extra": 1, "allow_closing": true} skips extra
                    // and then reads allow_closing.
                    reader.skipName()
                    reader.skipValue()
                }
                // A key that is present but holds JSON null fails here with unexpectedNull. This
                // is a different error from missingProperty, which is raised later when the key is
                // absent.
                0 -> allowClosing = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "allowClosing", "allow_closing", reader
                    )
                1 -> restoreControl = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "restoreControl", "restore_control", reader
                    )
                2 -> signInControl =
                    booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "signInControl",
                            "sign_in_control",
                            reader
                        )

                3 -> useBottomOverlay =
                    booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "useBottomOverlay",
                            "use_bottom_overlay", reader
                        )
                4 -> scrollableRegionSize = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "scrollableRegionSize", "scrollable_region_size", reader
                    )
                5 -> shouldShowNamiPurchaseSuccessMessage =
                    booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "shouldShowNamiPurchaseSuccessMessage",
                            "show_nami_purchase_success_message",
                            reader
                        )
                6 -> showSkusInScrollableRegion = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "showSkusInScrollableRegion",
                        "skus_in_scrollable_region",
                        reader
                    )
            }
        }
        reader.endObject()

        // Arguments are positional and must follow the PaywallDisplayOptions constructor order.
        // Checks run in that order, so {"allow_closing": true} alone throws missingProperty for
        // restore_control, the first absent key.
        return PaywallDisplayOptions(
            allowClosing ?: throw Util.missingProperty("allowClosing", "allow_closing", reader),
            restoreControl
                ?: throw Util.missingProperty("restoreControl", "restore_control", reader),
            signInControl
                ?: throw Util.missingProperty("signInControl", "sign_in_control", reader),
            useBottomOverlay ?: throw Util.missingProperty(
                "useBottomOverlay",
                "use_bottom_overlay", reader
            ),
            scrollableRegionSize ?: throw Util.missingProperty(
                "scrollableRegionSize", "scrollable_region_size", reader
            ),
            shouldShowNamiPurchaseSuccessMessage ?: throw Util.missingProperty(
                "shouldShowNamiPurchaseSuccessMessage",
                "show_nami_purchase_success_message",
                reader
            ),
            showSkusInScrollableRegion ?: throw Util.missingProperty(
                "showSkusInScrollableRegion",
                "skus_in_scrollable_region",
                reader
            )
            )
    }

    override fun toJson(writer: JsonWriter, value: PaywallDisplayOptions?) {
        // A null value throws rather than writing JSON null. The adapter has to be wrapped with
        // nullSafe() to accept nulls.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Key names match nameOptions, so output read back through fromJson fills the same fields.
        writer.beginObject()
        writer.name("allow_closing")
        booleanAdapter.toJson(writer, value.allowClosing)
        writer.name("restore_control")
        booleanAdapter.toJson(writer, value.restoreControl)
        writer.name("sign_in_control")
        booleanAdapter.toJson(writer, value.signInControl)
        writer.name("use_bottom_overlay")
        booleanAdapter.toJson(writer, value.useBottomOverlay)
        writer.name("scrollable_region_size")
        stringAdapter.toJson(writer, value.scrollableRegionSize)
        writer.name("show_nami_purchase_success_message")
        booleanAdapter.toJson(writer, value.shouldShowNamiPurchaseSuccessMessage)
        writer.name("skus_in_scrollable_region")
        booleanAdapter.toJson(writer, value.showSkusInScrollableRegion)
        writer.endObject()
    }

    /**
     * Returns the fixed text GeneratedJsonAdapter(PaywallDisplayOptions) whenever the adapter is
     * printed.
     */
    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter").append("(").append("PaywallDisplayOptions")
            .append(")")
    }
}
