/*
 * Converts UserAction to and from a JSON object with the keys function and parameters, handing
 * each one to the adapter moshi returns for its type. fromJson accepts the keys in any order,
 * skips unknown keys and leaves missing ones null. toJson always writes both keys. The derived
 * action property is not a constructor field, so it is never written.
 */
package com.mirivan.api.model.component.custom

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class UserActionJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<UserAction>() {
  private val options: JsonReader.Options = JsonReader.Options.of("function", "parameters")

  private val functionAdapter = moshi.adapter<PaywallAction?>(PaywallAction::class.java,
      emptySet(), "function")

  private val parametersAdapter = moshi.adapter<UserActionParameters?>(UserActionParameters::class.java,
      emptySet(), "parameters")

  override fun fromJson(reader: JsonReader): UserAction {
    var function: PaywallAction? = null
    var parameters: UserActionParameters? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          function = functionAdapter.fromJson(reader)
        }
        1 -> {
          parameters = parametersAdapter.fromJson(reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return UserAction(
        function = function,
        parameters = parameters
    )
  }

  override fun toJson(writer: JsonWriter, value_: UserAction?) {
    if (value_ == null) {
      // Null is refused here, and wrapping the adapter with nullSafe() writes a JSON null instead.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("function")
    functionAdapter.toJson(writer, value_.function)
    writer.name("parameters")
    parametersAdapter.toJson(writer, value_.parameters)
    writer.endObject()
  }

  /**
   * The capacity is 32: 21 for the prefix, 10 for UserAction and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("UserAction").append(')')
    }
}
