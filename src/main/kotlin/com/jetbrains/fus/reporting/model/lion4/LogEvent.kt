package com.jetbrains.fus.reporting.model.lion4

/**
 * Property names match the JSON keys of the report, so system_data and client_data keep snake case.
 */
data class LogEvent(
  val recorder: FusRecorder,
  val product: String,
  val ids: Map<String, String>,
  val internal: Boolean,
  val time: Long,
  val build: String,
  val session: String?,
  val group: LogEventGroup,
  val bucket: Int,
  val event: LogEventAction,
  val system_data: Map<String, Any> = emptyMap(),
  val client_data: Map<String, Any> = emptyMap(),
)
