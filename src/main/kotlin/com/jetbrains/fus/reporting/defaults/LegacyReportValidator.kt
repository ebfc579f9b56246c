/*
 * Checks a lion3 event's group, build and event id through the shared validateData, and keeps the
 * event only when all three pass.
 */
package com.jetbrains.fus.reporting.defaults

import com.jetbrains.fus.reporting.MetadataStorage
import com.jetbrains.fus.reporting.ReportValidator
import com.jetbrains.fus.reporting.model.lion3.LogEvent

/**
 * Validates lion3 events against the metadata, as [DefaultReportValidator] does lion4 events.
 */
class LegacyReportValidator(private val metadataStorage: MetadataStorage<*>) : ReportValidator<LogEvent> {
  /**
   * Null drops the event; otherwise only the event's data is replaced, and every other field is
   * copied unchanged.
   */
  override fun validateEvent(event: LogEvent): LogEvent? =
    metadataStorage.validateData(event.group.id, event.build, event.event.id, event.event.data)
      ?.let { data -> event.copy(event = event.event.copy(data = data)) }

  override fun isUnreachable(): Boolean = metadataStorage.isUnreachable()
}
