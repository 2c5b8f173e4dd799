/*
 * Reads and writes Assertion as a JSON object with the keys value, expected and operator. fromJson
 * stores each known key in a local, skips unknown keys, and builds the Assertion only after the
 * object closes, so missing keys stay null and a repeated key keeps its last value. toJson always
 * writes all three keys, nulls included.
 */
package com.mirivan.api.model.component.custom

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class AssertionJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Assertion>() {
  private val options: JsonReader.Options = JsonReader.Options.of("value", "expected", "operator")

  /**
   * One untyped adapter serves both value and expected, so each can come back as a map, list,
   * string, number, boolean or null.
   */
  private val valueAdapter = moshi.adapter<Any?>(Any::class.java,
      emptySet(), "value")

  private val operatorAdapter = moshi.adapter<ConditionOperator?>(ConditionOperator::class.java,
      emptySet(), "operator")

  override fun fromJson(reader: JsonReader): Assertion {
    var value: Any? = null
    var expected: Any? = null
    var operator: ConditionOperator? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the key's index in options, or -1 for a name not listed there.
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
    return Assertion(
        value = value,
        expected = expected,
        operator = operator
    )
  }

  override fun toJson(writer: JsonWriter, value_: Assertion?) {
    if (value_ == null) {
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
   * A capacity of 31 fits the result exactly: 21 characters for the prefix, 9 for Assertion and 1
   * for the closing parenthesis.
   */
  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("Assertion").append(')')
    }
}
