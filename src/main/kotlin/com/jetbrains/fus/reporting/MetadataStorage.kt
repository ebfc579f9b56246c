package com.jetbrains.fus.reporting

import com.intellij.internal.statistic.eventLog.validator.IGroupValidators
import com.intellij.internal.statistic.eventLog.validator.rules.impl.RecorderDataValidationRule

/**
 * The metadata that events are validated and anonymized with; T is the type builds are parsed to.
 */
interface MetadataStorage<T> : FusComponent {
  /** Keeps the metadata updated until cancelled. */
  suspend fun scheduleUpdate()
  /** Updates the metadata; true when every part was updated. */
  fun update(): Boolean
  /** Loads the metadata again from the stored copies. */
  fun reload()
  fun getFieldsToAnonymize(groupId: String, eventId: String): Set<String>
  val skipAnonymizationIds: Set<String>
  /**
   * The validators are typed by T, the type this storage parses builds into.
   */
  fun getGroupValidators(groupId: String): IGroupValidators<T>
  /** True while no metadata is loaded. */
  fun isUnreachable(): Boolean
  /**
   * These three getters each return the rules for one kind of data: system data, client data and
   * ids.
   */
  fun getSystemDataRulesRevisions(): RecorderDataValidationRule
  fun getClientDataRulesRevisions(): RecorderDataValidationRule
  fun getIdsRulesRevisions(): RecorderDataValidationRule
}
