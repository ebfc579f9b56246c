/*
 * Keeps an in-memory table of fields to anonymize. The table is built from the descriptors given
 * at construction and rebuilt wholesale by update(metadata). Lookups and rebuilds hold the same
 * lock, so a lookup sees either the whole old table or the whole new one. Every remote-metadata
 * and validator member inherited from MetadataStorage throws UnsupportedOperationException. Only
 * the anonymization lookups and the skip-id set are usable.
 */
package com.jetbrains.fus.reporting.anonymization

import com.intellij.internal.statistic.eventLog.validator.IGroupValidators
import com.intellij.internal.statistic.eventLog.validator.rules.impl.RecorderDataValidationRule
import com.jetbrains.fus.reporting.MetadataStorage
import com.jetbrains.fus.reporting.anonymization.FieldsToAnonymizeStorage.Event
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors

class SimpleFieldsToAnonymizeStorage(
  initialMetadata: EventGroupRemoteDescriptors,
  override val skipAnonymizationIds: Set<String> = emptySet()
) : MetadataStorage<String>, FieldsToAnonymizeStorage {

  private val fieldsToAnonymize: MutableMap<Event, Set<String>> = HashMap()
  private val lock: Any = Any()
  init {
    updateAnonymizedFields(initialMetadata)
  }

  override fun getFieldsToAnonymize(groupId: String, eventId: String): Set<String> = synchronized(lock) {
    // An unknown group and event pair yields an empty set. EventLogAnonymizer then leaves that
    // event's data unchanged.
    fieldsToAnonymize[Event(groupId, eventId)].orEmpty()
  }

  fun update(metadata: EventGroupRemoteDescriptors) = updateAnonymizedFields(metadata)

  private fun updateAnonymizedFields(descriptors: EventGroupRemoteDescriptors) = synchronized(lock) {
    // Clearing first drops events that no longer appear in the new metadata.
    fieldsToAnonymize.clear()
    fieldsToAnonymize.putAll(createFieldsToAnonymize(descriptors))
  }

  override suspend fun scheduleUpdate(): Unit = throw UnsupportedOperationException()

  override fun update(): Boolean = throw UnsupportedOperationException()

  override fun reload(): Unit = throw UnsupportedOperationException()

  override fun getGroupValidators(groupId: String): IGroupValidators<String> = throw UnsupportedOperationException()

  override fun isUnreachable(): Boolean = throw UnsupportedOperationException()

  override fun getSystemDataRulesRevisions(): RecorderDataValidationRule = throw UnsupportedOperationException()

  override fun getClientDataRulesRevisions(): RecorderDataValidationRule = throw UnsupportedOperationException()

  override fun getIdsRulesRevisions(): RecorderDataValidationRule = throw UnsupportedOperationException()
}
