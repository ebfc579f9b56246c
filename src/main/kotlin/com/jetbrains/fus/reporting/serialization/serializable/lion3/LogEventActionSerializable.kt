/*
 * Converts log event actions between the model type and a serializable form holding the free-form
 * data as a JsonElement. Missing fields decode to the defaults shown, with state false, empty data
 * and count 1.
 */
package com.jetbrains.fus.reporting.serialization.serializable.lion3

import com.jetbrains.fus.reporting.model.lion3.LogEventAction
import com.jetbrains.fus.reporting.serialization.fromJsonElement
import com.jetbrains.fus.reporting.serialization.toJsonElement
import com.jetbrains.fus.reporting.serialization.toStringAnyMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
data class LogEventActionSerializable(
  val id: String,
  val state: Boolean = false,
  val data: JsonElement = JsonObject(emptyMap()),
  val count: Int = 1
) {
  fun unwrap(): LogEventAction {
    return LogEventAction(
      id = id,
      state = state,
      data = HashMap(data.fromJsonElement().toStringAnyMap()),
      count = count
    )
  }
}

internal fun LogEventAction.wrap() = LogEventActionSerializable(id, state, data.toJsonElement(), count)
