/*
 * A stateless singleton that maps a lion4 LogEvent to its time field, usable wherever a (LogEvent)
 * -> Long is expected.
 */
package com.jetbrains.fus.reporting.defaults.dispatcher

import com.jetbrains.fus.reporting.model.lion4.LogEvent

// Reference to LogEvent.time
internal object SimpleReportDispatcherEventMergerClosure : (LogEvent) -> Long {
  override fun invoke(event: LogEvent): Long {
    return event.time
  }
}
