/*
 * Converts a ValidatedFusRecord to and from a kotlinx-serializable form, converting each event in
 * order through its own wrap or unwrap.
 */
package com.jetbrains.fus.reporting.serialization.serializable.lion3

import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord
import kotlinx.serialization.Serializable

@Serializable
internal data class ValidatedFusRecordSerializable(
  val events: List<LogEventSerializable>,
) {
  fun unwrap(): ValidatedFusRecord = ValidatedFusRecord(events = events.map { it.unwrap() })
}

internal fun ValidatedFusRecord.wrap() = ValidatedFusRecordSerializable(events.map { it.wrap() })
