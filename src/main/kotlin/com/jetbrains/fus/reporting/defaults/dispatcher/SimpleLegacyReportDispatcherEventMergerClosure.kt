/*
 * A stateless singleton that maps a lion3 LogEvent to its time field, usable wherever a (LogEvent)
 * -> Long is expected.
 */
package com.jetbrains.fus.reporting.defaults.dispatcher

import com.jetbrains.fus.reporting.model.lion3.LogEvent

// Reference to LogEvent.time
internal object SimpleLegacyReportDispatcherEventMergerClosure : (LogEvent) -> Long {
  override fun invoke(event: LogEvent): Long {
    return event.time
  }
}
