/*
 * Reads and writes Template as JSON by handing each property to a Moshi adapter resolved once,
 * when the adapter is built. fromJson matches each key to an index in options and skips unknown
 * keys. A bit mask records which defaulted properties were present. When both displaySingleGroup
 * and capabilities were read, it calls the constructor directly; otherwise it calls a reflective
 * defaults constructor so that declared defaults fill the gaps. toJson writes all nine properties,
 * and writes paywallPages under the key "pages".
 */
package com.mirivan.api.model

import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.paywall.InitialState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class TemplateJsonAdapter(moshi: Moshi) : JsonAdapter<Template>() {
    /**
     * The order of these names fixes the index selectName returns, so it must match the when
     * branches in fromJson; paywallPages is read from "pages".
     */
    private val options: JsonReader.Options = JsonReader.Options.of("footer", "header", "contentContainer",
        "backgroundContainer", "skuContexts", "initialState", "displaySingleGroup", "pages", "capabilities")

    /**
     * Shared by footer and header, although it is resolved under the "footer" field name.
     */
    private val componentListAdapter: JsonAdapter<List<BasePaywallComponent>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, BasePaywallComponent::class.java),
            setOf(), "footer")

    /**
     * Shared by contentContainer and backgroundContainer.
     */
    private val componentAdapter: JsonAdapter<BasePaywallComponent?> =
        moshi.adapter(BasePaywallComponent::class.java, setOf(), "contentContainer")

    /**
     * The values are typed Any, so nested JSON comes back as Moshi's standard maps, lists,
     * strings, booleans and Double numbers.
     */
    private val skuContextsAdapter: JsonAdapter<Map<String, Any>> =
        moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java, Any::class.java),
            setOf(), "skuContexts")

    private val initialStateAdapter: JsonAdapter<InitialState> =
        moshi.adapter(InitialState::class.java, setOf(), "initialState")

    /**
     * The boxed Boolean type allows a JSON null to be read as null.
     */
    private val displaySingleGroupAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaObjectType, setOf(), "displaySingleGroup")

    private val paywallPagesAdapter: JsonAdapter<List<PaywallPage>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, PaywallPage::class.java),
            setOf(), "paywallPages")

    private val capabilitiesAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            setOf(), "capabilities")

    /**
     * Volatile makes a constructor found on one thread visible to other threads; if two threads
     * race, each looks it up once, which only repeats the work.
     */
    @Volatile
    private var constructorRef: Constructor<Template>? = null

    override fun fromJson(reader: JsonReader): Template {
        // Properties without a mask bit stay null when absent and are passed as null, so they
        // never take a declared default.
        var footer: List<BasePaywallComponent>? = null
        var header: List<BasePaywallComponent>? = null
        var contentContainer: BasePaywallComponent? = null
        var backgroundContainer: BasePaywallComponent? = null
        var skuContexts: Map<String, Any>? = null
        var initialState: InitialState? = null
        var displaySingleGroup: Boolean? = null
        var paywallPages: List<PaywallPage>? = null
        var capabilities: List<String>? = null
        // Every bit starts set (-1), and reading a defaulted property clears its bit, so the set
        // bits mark the properties to default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // The name and its value are both skipped, which leaves the reader at the next
                    // key.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> footer = componentListAdapter.fromJson(reader)
                1 -> header = componentListAdapter.fromJson(reader)
                2 -> contentContainer = componentAdapter.fromJson(reader)
                3 -> backgroundContainer = componentAdapter.fromJson(reader)
                4 -> skuContexts = skuContextsAdapter.fromJson(reader)
                5 -> initialState = initialStateAdapter.fromJson(reader)
                6 -> {
                    displaySingleGroup = displaySingleGroupAdapter.fromJson(reader)
                    // Wipe the bit indicating that this field is unset.
                    mask0 = mask0 and (1 shl 6).inv()
                }
                7 -> paywallPages = paywallPagesAdapter.fromJson(reader)
                8 -> {
                    // An explicit JSON null for capabilities is rejected with an error naming the
                    // property, because Template holds a non-null list.
                    capabilities = capabilitiesAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("capabilities", "capabilities", reader)
                    // Wipe the bit indicating that this field is unset.
                    mask0 = mask0 and (1 shl 8).inv()
                }
            }
        }
        reader.endObject()
        // -321 equals -1 - 64 - 256, that is -1 with bits 6 and 8 cleared, so both
        // displaySingleGroup and capabilities were present.
        if (mask0 == -321) {
            // Every defaulted field was read, so call the constructor directly.
            @Suppress("UNCHECKED_CAST")
            return Template(
                footer = footer,
                header = header,
                contentContainer = contentContainer,
                backgroundContainer = backgroundContainer,
                skuContexts = skuContexts,
                initialState = initialState,
                displaySingleGroup = displaySingleGroup,
                paywallPages = paywallPages,
                capabilities = capabilities as List<String>
            )
        } else {
            // Fall back to the synthetic defaults constructor, cached after the first lookup.
            val localConstructorRef = constructorRef ?: Template::class.java.getDeclaredConstructor(
                *arrayOf<Class<*>?>(
                    List::class.java, List::class.java, BasePaywallComponent::class.java,
                    BasePaywallComponent::class.java, Map::class.java, InitialState::class.java,
                    Boolean::class.javaObjectType, List::class.java, List::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
                )).also { constructorRef = it }
            // The mask tells the defaults constructor which arguments to replace with their
            // declared defaults. For example, JSON with capabilities but no displaySingleGroup
            // gives -257 (bit 6 still set), so displaySingleGroup is defaulted. The trailing null
            // fills the marker parameter.
            return localConstructorRef.newInstance(
                footer,
                header,
                contentContainer,
                backgroundContainer,
                skuContexts,
                initialState,
                displaySingleGroup,
                paywallPages,
                capabilities,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: Template?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Properties are written in the same order as options, with paywallPages under "pages", so
        // fromJson can read the output back.
        writer.beginObject()
        writer.name("footer")
        componentListAdapter.toJson(writer, value_.footer)
        writer.name("header")
        componentListAdapter.toJson(writer, value_.header)
        writer.name("contentContainer")
        componentAdapter.toJson(writer, value_.contentContainer)
        writer.name("backgroundContainer")
        componentAdapter.toJson(writer, value_.backgroundContainer)
        writer.name("skuContexts")
        skuContextsAdapter.toJson(writer, value_.skuContexts)
        writer.name("initialState")
        initialStateAdapter.toJson(writer, value_.initialState)
        writer.name("displaySingleGroup")
        displaySingleGroupAdapter.toJson(writer, value_.displaySingleGroup)
        writer.name("pages")
        paywallPagesAdapter.toJson(writer, value_.paywallPages)
        writer.name("capabilities")
        capabilitiesAdapter.toJson(writer, value_.capabilities)
        writer.endObject()
    }

    /**
     * This resolves to the buildString in the same package, which sizes the builder to 30
     * characters; the text it returns is always the same.
     */
    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("Template").append(')')
    }
}
