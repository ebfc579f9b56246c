/*
 * Serializable lion4 group, copied field by field; a missing state reads as false.
 */
package com.jetbrains.fus.reporting.serialization.serializable.lion4

import com.jetbrains.fus.reporting.model.lion4.LogEventGroup
import kotlinx.serialization.Serializable

@Serializable
data class LogEventGroupSerializable(val id: String, val version: Int, val state: Boolean = false) {
  fun unwrap() = LogEventGroup(id, version, state)
}

internal fun LogEventGroup.wrap() = LogEventGroupSerializable(id, version, state)
