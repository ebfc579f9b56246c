/*
 * Produces anonymized copies of usage-log events and reports. Ids, the session and selected event
 * data values are hashed by a client-mode LogAnonymizer. The storage decides which ids stay raw
 * and which data keys are hashed for each group and event. A report is handled by mapping each of
 * its events through the single-event path. All other event fields are copied unchanged.
 */
package com.jetbrains.fus.reporting.anonymization

import com.jetbrains.fus.reporting.MetadataStorage
import com.jetbrains.fus.reporting.model.lion4.FusReport
import com.jetbrains.fus.reporting.model.lion4.LogEvent
import com.jetbrains.fus.reporting.model.lion4.LogEventAction

class EventLogAnonymizer(private val fieldsToAnonymizeStorage: MetadataStorage<*>, salt: ByteArray) {
  private val anonymizer: LogAnonymizer = LogAnonymizer(salt, LogAnonymizer.Mode.CLIENT)

  fun anonymize(report: FusReport): FusReport {
    return FusReport(report.events.map { anonymize(it) })
  }

  fun anonymize(event: LogEvent): LogEvent {
    // A null session stays null.
    val session = event.session?.let { anonymizer.anonymize(it) }
    val eventAction = anonymizeEventAction(event.event, event.group.id)
    return LogEvent(event.recorder, event.product, anonymizeIds(event), event.internal, event.time, event.build,
                    session, event.group, event.bucket, eventAction, event.system_data, event.client_data)
  }

  private fun anonymizeIds(event: LogEvent): Map<String, String> {
    val skipAnonymizationIds = fieldsToAnonymizeStorage.skipAnonymizationIds
    // Ids whose key is in the skip set keep their raw value. Every other id is hashed.
    return event.ids.mapValues { (key, value) -> if (skipAnonymizationIds.contains(key)) value else anonymizer.anonymize(value) }
  }

  private fun anonymizeEventAction(eventAction: LogEventAction, groupId: String): LogEventAction {
    val fieldsToAnonymize = fieldsToAnonymizeStorage.getFieldsToAnonymize(groupId, eventAction.id)
    // With nothing configured for this group and event, the original action is returned without
    // copying its data.
    if (fieldsToAnonymize.isEmpty()) {
      return eventAction
    }
    val anonymizedData = HashMap<String, Any>()
    for (eventData in eventAction.data.entries) {
      // Nested map entries are matched by dotted path. For key "a" holding map {b: x}, x is hashed
      // only if "a.b" is listed. Non-string scalars come back as strings even when they are not
      // hashed.
      anonymizedData[eventData.key] = anonymizer.anonymizeValue(eventData.key, eventData.value, fieldsToAnonymize)
    }
    return LogEventAction(eventAction.id, anonymizedData, eventAction.count)
  }
}
