/*
 * Declares the lookup of fields to hash for each group and event, and the set of ids left raw. A
 * default method builds that lookup from remote group descriptors.
 */
package com.jetbrains.fus.reporting.anonymization

import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors

interface FieldsToAnonymizeStorage {
  fun getFieldsToAnonymize(groupId: String, eventId: String): Set<String>

  val skipAnonymizationIds: Set<String>

  fun createFieldsToAnonymize(descriptors: EventGroupRemoteDescriptors): Map<Event, Set<String>> {
    val result = LinkedHashMap<Event, Set<String>>()
    for (group in descriptors.groups) {
      val groupId = group.id ?: continue
      val anonymizedFields = group.anonymized_fields ?: emptyList()
      for (anonymizedField in anonymizedFields) {
        val fields = anonymizedField.fields
        val event = anonymizedField.event
        // Entries that lack a group id, an event or fields are skipped. A later entry for the same
        // group and event replaces an earlier one.
        if (!fields.isNullOrEmpty() && event != null) {
          result[Event(groupId, event)] = fields
        }
      }
    }
    return result
  }

  data class Event(val groupId: String, val eventId: String)
}
