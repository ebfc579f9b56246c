/*
 * Serializable lion4 action that keeps data as a raw JsonElement and converts it to and from plain
 * values.
 */
package com.jetbrains.fus.reporting.serialization.serializable.lion4

import com.jetbrains.fus.reporting.model.lion4.LogEventAction
import com.jetbrains.fus.reporting.serialization.fromJsonElement
import com.jetbrains.fus.reporting.serialization.toJsonElement
import com.jetbrains.fus.reporting.serialization.toStringAnyMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
data class LogEventActionSerializable(
  val id: String,
  val data: JsonElement = JsonObject(emptyMap()),
  val count: Int = 1
) {
  /**
   * Data that is not an object gives an empty map, and null values are dropped. Numbers come back
   * as Int, Long or Double, whichever parses first.
   */
  fun unwrap() = LogEventAction(id, data.fromJsonElement().toStringAnyMap(), count)
}

internal fun LogEventAction.wrap() = LogEventActionSerializable(id, data.toJsonElement(), count)
