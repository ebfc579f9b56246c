/*
 * Adapts the salted event-log anonymizer to the ReportAnonymizer interface for LogEvent, passing
 * each event to it unchanged.
 */
package com.jetbrains.fus.reporting.defaults

import com.jetbrains.fus.reporting.MetadataStorage
import com.jetbrains.fus.reporting.ReportAnonymizer
import com.jetbrains.fus.reporting.anonymization.EventLogAnonymizer
import com.jetbrains.fus.reporting.model.lion4.LogEvent

class DefaultAnonymizer(metadataStorage: MetadataStorage<*>, salt: String) :
  ReportAnonymizer<LogEvent> {

  /**
   * Kotlin's toByteArray() encodes the salt as UTF-8 once, at construction.
   */
  val anonymizer = EventLogAnonymizer(metadataStorage, salt.toByteArray())

  override fun anonymizeEvent(event: LogEvent): LogEvent {
    return anonymizer.anonymize(event)
  }
}
