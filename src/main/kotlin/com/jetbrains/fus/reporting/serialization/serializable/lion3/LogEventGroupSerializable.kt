/*
 * Converts log event groups, meaning an id and a version, between the model type and a
 * serializable form with the same two fields.
 */
package com.jetbrains.fus.reporting.serialization.serializable.lion3

import com.jetbrains.fus.reporting.model.lion3.LogEventGroup
import kotlinx.serialization.Serializable

@Serializable
class LogEventGroupSerializable(
  val id: String,
  val version: String
) {
  fun unwrap(): LogEventGroup {
    return LogEventGroup(
      id = id,
      version = version
    )
  }
}

internal fun LogEventGroup.wrap() = LogEventGroupSerializable(id, version)
