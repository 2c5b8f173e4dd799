/*
 * Reads and writes LoopSourceConditions as a JSON object with the keys value, expected and
 * operator. fromJson fills locals as keys arrive in any order, ignores unknown keys and leaves
 * missing ones null. toJson writes every key, including null ones, in a fixed order.
 */
package com.mirivan.api.model.component.custom

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class LoopSourceConditionsJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LoopSourceConditions>() {
  private val options: JsonReader.Options = JsonReader.Options.of("value", "expected", "operator")

  /**
   * Both value and expected use this untyped adapter, so either may decode to a map, list, string,
   * number, boolean or null.
   */
  private val valueAdapter = moshi.adapter<Any?>(Any::class.java,
      emptySet(), "value")

  private val operatorAdapter = moshi.adapter<ConditionOperator?>(ConditionOperator::class.java,
      emptySet(), "operator")

  override fun fromJson(reader: JsonReader): LoopSourceConditions {
    var value: Any? = null
    var expected: Any? = null
    var operator: ConditionOperator? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // An index of -1 marks a name absent from options, and that name and its value are skipped
      // so that unknown keys do not fail the read.
      when (reader.selectName(options)) {
        0 -> {
          value = valueAdapter.fromJson(reader)
        }
        1 -> {
          expected = valueAdapter.fromJson(reader)
        }
        2 -> {
          operator = operatorAdapter.fromJson(reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return LoopSourceConditions(
        value = value,
        expected = expected,
        operator = operator
    )
  }

  override fun toJson(writer: JsonWriter, value_: LoopSourceConditions?) {
    if (value_ == null) {
      // Null input is rejected here rather than written as a JSON null, and wrapping the adapter
      // with nullSafe() allows null.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("value")
    valueAdapter.toJson(writer, value_.value)
    writer.name("expected")
    valueAdapter.toJson(writer, value_.expected)
    writer.name("operator")
    operatorAdapter.toJson(writer, value_.operator)
    writer.endObject()
  }

  /**
   * The capacity is 42: 21 for the prefix, 20 for LoopSourceConditions and 1 for the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("LoopSourceConditions").append(')')
    }
}
