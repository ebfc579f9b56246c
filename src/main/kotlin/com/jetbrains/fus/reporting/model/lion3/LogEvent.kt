/*
 * One event of a lion3 report, with its group and action.
 */
package com.jetbrains.fus.reporting.model.lion3

data class LogEvent(
  val session: String,
  val build: String,
  val bucket: String,
  val time: Long,
  val group: LogEventGroup,
  val recorderVersion: String,
  val event: LogEventAction
)
