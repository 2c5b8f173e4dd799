/*
 * Converts JSON objects to and from OriginalJson with Moshi. fromJson matches each name against a
 * fixed options table, decodes the value with one of four delegate adapters into a local variable,
 * skips unknown names and keeps the last value of a repeated name. A bit mask records which of the
 * two defaulted fields appeared, and that mask decides whether the primary constructor is called
 * or a reflectively found default-argument constructor, cached after its first lookup. toJson
 * writes the ten fields in declaration order.
 */
package com.mirivan.api.model.namiamazonproducts

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
class OriginalJsonJsonAdapter(moshi: Moshi) : JsonAdapter<OriginalJson>() {
  /**
   * A name's position in this list is the number selectName returns, so the when branches below
   * depend on this exact order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("sku",
      "productType", "description", "price", "smallIconUrl", "title", "coinsRewardsAmount",
      "subscriptionPeriod", "freeTrialPeriod", "promotions")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "sku")

  private val integerAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType,
      emptySet(), "coinsRewardsAmount")

  /**
   * Kept apart from stringAdapter because freeTrialPeriod is the only String field whose value is
   * taken without a null check.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(), "freeTrialPeriod")

  /**
   * The element type is given explicitly so Moshi decodes each list element as a Promotion.
   */
  private val promotionListAdapter: JsonAdapter<List<Promotion>?> =
          moshi.adapter<List<Promotion>?>(Types.newParameterizedType(MutableList::class.java, Promotion::class.java),
              emptySet(),
              "promotions")
  
  /**
   * Holds the default-argument constructor after its first lookup; if two first calls run at once,
   * each may look it up and the last one stored is kept.
   */
  @Volatile
  private var constructorRef: Constructor<OriginalJson>? = null
  
  /**
   * 34 is the exact length: 21 characters for GeneratedJsonAdapter(, 12 for OriginalJson and 1 for
   * the closing parenthesis.
   */
  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("OriginalJson").append(')') }
  
  override fun fromJson(reader: JsonReader): OriginalJson {
    // Bit mask that starts with every bit set; bit i stands for constructor parameter i, and a
    // cleared bit means that value came from JSON, so coinsRewardsAmount is bit 6 and
    // freeTrialPeriod is bit 8.
    var index = -1
    var sku: String? = null
    var productType: String? = null
    var description: String? = null
    var price: String? = null
    var smallIconUrl: String? = null
    var title: String? = null
    // Starts as null rather than 0 because the declared default applies only while bit 6 is still
    // set.
    var coinsRewardsAmount: Int? = null
    var subscriptionPeriod: String? = null
    var freeTrialPeriod: String? = null
    var promotions: List<Promotion>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // A JSON null for a required String field fails here with unexpectedNull, not later with
        // missingProperty.
        0 ->
          sku = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sku", "sku", reader)
        1 ->
          productType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("productType",
              "productType", reader)
        2 ->
          description = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("description",
              "description", reader)
        3 ->
          price = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("price", "price",
              reader)
        4 ->
          smallIconUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("smallIconUrl",
              "smallIconUrl", reader)
        5 ->
          title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
              reader)
        6 -> {
          coinsRewardsAmount = integerAdapter.fromJson(reader)
          // The bit is cleared even when the JSON value is null, so an explicit null reaches the
          // object as null rather than becoming 0.
          index = index and 0x40.inv()
        }
        7 ->
          subscriptionPeriod = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subscriptionPeriod", "subscriptionPeriod", reader)
        8 -> {
          freeTrialPeriod = nullableStringAdapter.fromJson(reader)
          index = index and 0x100.inv()
        }
        // promotions has no default, so no bit is cleared, and when the name is absent the field
        // is passed as null.
        9 -> promotions = promotionListAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    // 0xfffffebf is -1 with bits 6 and 8 cleared, so this holds only when both defaulted fields
    // appeared; with only coinsRewardsAmount present the mask is 0xffffffbf and the else branch
    // runs, giving freeTrialPeriod its default.
    if (index == 0xfffffebf.toInt()) {
      return OriginalJson(
          sku = sku ?: throw Util.missingProperty("sku", "sku", reader),
          productType = productType ?: throw Util.missingProperty("productType", "productType",
              reader),
          description = description ?: throw Util.missingProperty("description", "description",
              reader),
          price = price ?: throw Util.missingProperty("price", "price", reader),
          smallIconUrl = smallIconUrl ?: throw Util.missingProperty("smallIconUrl", "smallIconUrl",
              reader),
          title = title ?: throw Util.missingProperty("title", "title", reader),
          subscriptionPeriod = subscriptionPeriod ?: throw Util.missingProperty("subscriptionPeriod", "subscriptionPeriod", reader),
          coinsRewardsAmount = coinsRewardsAmount,
          freeTrialPeriod = freeTrialPeriod,
          promotions = promotions
      )
    } else {
      // Uses the constructor Kotlin provides for default arguments: the extra Int mask says which
      // parameters take their defaults, and the trailing marker argument is passed as null.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<OriginalJson> = this.constructorRef ?:
          OriginalJson::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          Int::class.javaObjectType, String::class.java, String::class.java, List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Required fields are checked only after the constructor lookup, and a missing one still
      // throws missingProperty naming that field.
      val skuValue: String? = sku ?: throw Util.missingProperty("sku", "sku", reader)
      val productTypeValue: String? = productType ?: throw Util.missingProperty("productType",
          "productType", reader)
      val descriptionValue: String? = description ?: throw Util.missingProperty("description",
          "description", reader)
      val priceValue: String? = price ?: throw Util.missingProperty("price", "price", reader)
      val smallIconUrlValue: String? = smallIconUrl ?: throw Util.missingProperty("smallIconUrl",
          "smallIconUrl", reader)
      val titleValue = title ?: throw Util.missingProperty("title", "title", reader)
      val subscriptionPeriodValue = subscriptionPeriod ?: throw Util.missingProperty("subscriptionPeriod", "subscriptionPeriod", reader)
      return localConstructor.newInstance(
          skuValue,
          productTypeValue,
          descriptionValue,
          priceValue,
          smallIconUrlValue,
          titleValue,
          coinsRewardsAmount,
          subscriptionPeriodValue,
          freeTrialPeriod,
          promotions,
          index,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, json: OriginalJson?) {
    if (json == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every field name is written whatever its value, in the same order as the options table.
    writer.beginObject()
    writer.name("sku")
    stringAdapter.toJson(writer, json.sku)
    writer.name("productType")
    stringAdapter.toJson(writer, json.productType)
    writer.name("description")
    stringAdapter.toJson(writer, json.description)
    writer.name("price")
    stringAdapter.toJson(writer, json.price)
    writer.name("smallIconUrl")
    stringAdapter.toJson(writer, json.smallIconUrl)
    writer.name("title")
    stringAdapter.toJson(writer, json.title)
    writer.name("coinsRewardsAmount")
    integerAdapter.toJson(writer, json.coinsRewardsAmount)
    writer.name("subscriptionPeriod")
    stringAdapter.toJson(writer, json.subscriptionPeriod)
    writer.name("freeTrialPeriod")
    nullableStringAdapter.toJson(writer, json.freeTrialPeriod)
    writer.name("promotions")
    promotionListAdapter.toJson(writer, json.promotions)
    writer.endObject()
  }
}
