/*
 * Converts log events between the LogEvent model and a kotlinx-serializable mirror: wrap builds
 * the mirror, turning nested parts into their serializable forms and the two data maps into JSON
 * trees, and unwrap reverses each step.
 */
package com.jetbrains.fus.reporting.serialization.serializable.lion4

import com.jetbrains.fus.reporting.model.lion4.FusRecorder
import com.jetbrains.fus.reporting.model.lion4.LogEvent
import com.jetbrains.fus.reporting.model.lion4.LogEventAction
import com.jetbrains.fus.reporting.model.lion4.LogEventGroup
import com.jetbrains.fus.reporting.serialization.fromJsonElement
import com.jetbrains.fus.reporting.serialization.toJsonElement
import com.jetbrains.fus.reporting.serialization.toStringAnyMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Property names serve as the JSON keys, so system_data and client_data appear in snake case.
 */
@Serializable
data class LogEventSerializable(
  val recorder: FusRecorderSerializable,
  val product: String,
  val ids: Map<String, String>,
  val internal: Boolean,
  val time: Long,
  val build: String,
  val session: String?,
  val group: LogEventGroupSerializable,
  val bucket: Int,
  val event: LogEventActionSerializable,
  val system_data: JsonElement?,
  val client_data: JsonElement?
) {
  /**
   * Arguments are positional, so their order must match LogEvent's constructor; a null JSON field
   * skips fromJsonElement and hands null to toStringAnyMap.
   */
  fun unwrap(): LogEvent = LogEvent(
    recorder.unwrap(),
    product,
    ids,
    internal,
    time,
    build,
    session,
    group.unwrap(),
    bucket,
    event.unwrap(),
    (system_data?.fromJsonElement()).toStringAnyMap(),
    (client_data?.fromJsonElement()).toStringAnyMap()
  )

}

/**
 * Passes fields in the same order as unwrap.
 */
internal fun LogEvent.wrap() = LogEventSerializable(
  recorder.wrap(), product, ids, internal, time, build, session, group.wrap(), bucket, event.wrap(),
  system_data.toJsonElement(), client_data.toJsonElement()
)
