/*
 * Converts InitialState to and from a JSON object with fifteen named keys, handing each value to a
 * Moshi adapter built once in the constructor. fromJson reads keys in any order into locals and
 * clears a bit in mask0 for each defaulted parameter it finds. It then builds the result through
 * the primary constructor when every defaulted value arrived, or otherwise through the
 * reflectively found defaults constructor, which fills the rest. toJson writes the keys in this
 * same fixed order, and the cached constructor is the only state kept between calls.
 */
package com.mirivan.api.model.paywall

import com.mirivan.event.ProductLoadEvent
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class InitialStateJsonAdapter(moshi: Moshi) : JsonAdapter<InitialState>() {
  /**
   * selectName returns a name's index in this list, and those indices match the constructor's
   * parameter positions, so option n is also mask bit n; reordering or inserting a name shifts
   * both the when branches and the mask bits.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
    "slides",
    "groups",
    "selectedProducts",
    "currentGroupId",
    "currentPage",
    "loadingBackgroundColor",
    "loadingIndicatorColor",
    "darkMode",
    "consumer",
    "focusGroupId",
    "termsAccepted",
    "productLoadEvent",
    "activeSlide",
    "openHeaderIds",
    "orientation"
  )

  /**
   * The map's values are typed as nullable here and cast to non-null values when the object is
   * built.
   */
  private val slidesAdapter: JsonAdapter<Map<String, Slide?>?> = moshi.adapter(Types.newParameterizedType(
      MutableMap::class.java, String::class.java, Slide::class.java), emptySet(), "slides")
  private val groupsAdapter: JsonAdapter<List<StateGroup>?> = moshi.adapter(Types.newParameterizedType(
      MutableList::class.java, StateGroup::class.java), emptySet(), "groups")
  private val selectedProductsAdapter: JsonAdapter<Map<String, String>> = moshi.adapter(Types.newParameterizedType(
      MutableMap::class.java, String::class.java, String::class.java), emptySet(), "selectedProducts")

  /**
   * One adapter serves every nullable String field: currentGroupId, currentPage, both colors and
   * focusGroupId.
   */
  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "currentGroupId")
  private val darkModeAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "darkMode")
  private val consumerAdapter: JsonAdapter<Map<String, String>> = moshi.adapter(Types.newParameterizedType(
      MutableMap::class.java, String::class.java, String::class.java), emptySet(), "consumer")
  /**
   * The Any adapter decodes into Moshi's generic values (maps, lists, strings, doubles, booleans
   * or null) and is shared by termsAccepted and openHeaderIds.
   */
  private val anyAdapter: JsonAdapter<Any> = moshi.adapter(Any::class.java, emptySet(),
      "termsAccepted")
  private val productLoadEventAdapter: JsonAdapter<ProductLoadEvent> = moshi.adapter(
      ProductLoadEvent::class.java, emptySet(), "productLoadEvent")
  private val activeSlideAdapter: JsonAdapter<Map<String, *>> = moshi.adapter(Types.newParameterizedType(
      MutableMap::class.java, String::class.java, Any::class.java), emptySet(), "activeSlide")
  private val orientationAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "orientation")

  /**
   * Volatile so that a constructor found on one thread is seen by others; it stays null until a
   * decode first has a defaulted key missing.
   */
  @Volatile
  private var constructorRef: Constructor<InitialState>? = null

  override fun fromJson(reader: JsonReader): InitialState {
    var slides: Map<String, Slide?>? = null
    var groups: List<StateGroup>? = null
    var selectedProducts: Map<String, String>? = null
    var currentGroupId: String? = null
    var currentPage: String? = null
    var loadingBackgroundColor: String? = null
    var loadingIndicatorColor: String? = null
    // false is only a placeholder for the primitive; if darkMode is absent its bit stays set and
    // the defaults constructor substitutes the declared default.
    var darkMode: Boolean = false
    var consumer: Map<String, String>? = null
    var focusGroupId: String? = null
    var termsAccepted: Any? = null
    var productLoadEvent: ProductLoadEvent? = null
    var activeSlide: Map<String, *>? = null
    var openHeaderIds: Any? = null
    var orientation: String? = null
    // Bit n is cleared once the value for constructor parameter n (one with a default) has been read.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Keys 0 to 4 and 10 clear no mask bit, so when they are absent their locals stay null and
        // are passed as null.
        0 -> slides = slidesAdapter.fromJson(reader)
        1 -> groups = groupsAdapter.fromJson(reader)
        2 -> selectedProducts = selectedProductsAdapter.fromJson(reader)
        3 -> currentGroupId = stringAdapter.fromJson(reader)
        4 -> currentPage = stringAdapter.fromJson(reader)
        5 -> {
          loadingBackgroundColor = stringAdapter.fromJson(reader)
          // (1 shl 5).inv() is all ones except bit 5 (value 32), so a first read here takes mask0
          // from -1 to -33.
          mask0 = mask0 and (1 shl 5).inv()
        }
        6 -> {
          loadingIndicatorColor = stringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 6).inv()
        }
        7 -> {
          // A JSON null for darkMode is rejected here instead of being stored, and the same holds
          // for consumer and orientation below.
          darkMode = darkModeAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("darkMode", "darkMode", reader)
          mask0 = mask0 and (1 shl 7).inv()
        }
        8 -> {
          consumer = consumerAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("consumer", "consumer", reader)
          mask0 = mask0 and (1 shl 8).inv()
        }
        9 -> {
          focusGroupId = stringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 9).inv()
        }
        10 -> termsAccepted = anyAdapter.fromJson(reader)
        11 -> {
          productLoadEvent = productLoadEventAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 11).inv()
        }
        12 -> {
          activeSlide = activeSlideAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 12).inv()
        }
        13 -> {
          openHeaderIds = anyAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 13).inv()
        }
        14 -> {
          orientation = orientationAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("orientation", "orientation", reader)
          mask0 = mask0 and (1 shl 14).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes the whole value, including nested objects or arrays, so the reader
          // stays aligned on the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -31713 is -1 minus 31712 (32+64+128+256+512+2048+4096+8192+16384), meaning bits 5 to 9 and
    // 11 to 14 are all cleared; if orientation was absent, bit 14 stays set, mask0 is -15329 and
    // the else branch runs.
    if (mask0 == -31713) {
      // Every parameter with a default was read, so the primary constructor can be called directly.
      return InitialState(
        slides = slides as Map<String, Slide>?,
        groups = groups,
        selectedProducts = selectedProducts,
        currentGroupId = currentGroupId,
        currentPage = currentPage,
        loadingBackgroundColor = loadingBackgroundColor,
        loadingIndicatorColor = loadingIndicatorColor,
        darkMode = darkMode,
        consumer = consumer as Map<String, String>,
        focusGroupId = focusGroupId,
        termsAccepted = termsAccepted,
        productLoadEvent = productLoadEvent,
        activeSlide = activeSlide as Map<String, Any>?,
        openHeaderIds = openHeaderIds,
        orientation = orientation as String
      )
    } else {
      // Missing values fall back to their defaults through the synthetic defaults constructor.
      val localConstructor: Constructor<InitialState> = this.constructorRef
        ?: InitialState::class.java.getDeclaredConstructor(
          MutableMap::class.java,
          MutableList::class.java,
          MutableMap::class.java,
          String::class.java,
          String::class.java,
          String::class.java,
          String::class.java,
          Boolean::class.javaPrimitiveType,
          MutableMap::class.java,
          String::class.java,
          Any::class.java,
          ProductLoadEvent::class.java,
          MutableMap::class.java,
          Any::class.java,
          String::class.java,
          Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { this.constructorRef = it }
      // The arguments follow the constructor's parameter order; mask0 then tells the synthetic
      // constructor which parameters, those whose bits are still set, to replace with their
      // defaults, ignoring the placeholder values passed in those positions, and null fills the
      // marker parameter.
      return localConstructor.newInstance(
        slides,
        groups,
        selectedProducts,
        currentGroupId,
        currentPage,
        loadingBackgroundColor,
        loadingIndicatorColor,
        darkMode,
        consumer,
        focusGroupId,
        termsAccepted,
        productLoadEvent,
        activeSlide,
        openHeaderIds,
        orientation,
        mask0,
        null
      )
    }
  }

  /**
   * A null value is rejected outright; callers that need to write null wrap this adapter with
   * nullSafe.
   */
  override fun toJson(writer: JsonWriter, value_: InitialState?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every property is written in option order, including null ones, whose output then depends on
    // the writer's null handling.
    writer.beginObject()
    writer.name("slides")
    slidesAdapter.toJson(writer, value_.slides)
    writer.name("groups")
    groupsAdapter.toJson(writer, value_.groups)
    writer.name("selectedProducts")
    selectedProductsAdapter.toJson(writer, value_.selectedProducts)
    writer.name("currentGroupId")
    stringAdapter.toJson(writer, value_.currentGroupId)
    writer.name("currentPage")
    stringAdapter.toJson(writer, value_.currentPage)
    writer.name("loadingBackgroundColor")
    stringAdapter.toJson(writer, value_.loadingBackgroundColor)
    writer.name("loadingIndicatorColor")
    stringAdapter.toJson(writer, value_.loadingIndicatorColor)
    writer.name("darkMode")
    darkModeAdapter.toJson(writer, value_.darkMode)
    writer.name("consumer")
    consumerAdapter.toJson(writer, value_.consumer)
    writer.name("focusGroupId")
    stringAdapter.toJson(writer, value_.focusGroupId)
    writer.name("termsAccepted")
    anyAdapter.toJson(writer, value_.termsAccepted)
    writer.name("productLoadEvent")
    productLoadEventAdapter.toJson(writer, value_.productLoadEvent)
    writer.name("activeSlide")
    activeSlideAdapter.toJson(writer, value_.activeSlide)
    writer.name("openHeaderIds")
    anyAdapter.toJson(writer, value_.openHeaderIds)
    writer.name("orientation")
    orientationAdapter.toJson(writer, value_.orientation)
    writer.endObject()
  }

  /**
   * 34 is the capacity hint and matches the length of the fixed text appended.
   */
  override fun toString(): String = buildString(34) {
    append("GeneratedJsonAdapter(InitialState)")
  }
}
