/*
 * Serializable lion3 event. unwrap() and wrap() copy it field by field to and from the model
 * LogEvent, handing group and action to their own lion3 twins.
 */
package com.jetbrains.fus.reporting.serialization.serializable.lion3

import com.jetbrains.fus.reporting.model.lion3.LogEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * recorderVersion is written as recorder_version, as the lion3 report format names it.
 */
@Serializable
data class LogEventSerializable(
  val session: String,
  val build: String,
  val bucket: String,
  val time: Long,
  val group: LogEventGroupSerializable,
  @SerialName("recorder_version") val recorderVersion: String,
  val event: LogEventActionSerializable
) {
  /**
   * The group and event are unwrapped by their own serializable classes, which are declared in the
   * same package.
   */
  fun unwrap() = LogEvent(session, build, bucket, time, group.unwrap(), recorderVersion, event.unwrap())
}

/**
 * Internal, so it is reachable from FusKotlinSerializer.toJson but hidden outside the module.
 */
internal fun LogEvent.wrap() = LogEventSerializable(session, build, bucket, time, group.wrap(), recorderVersion, event.wrap())
