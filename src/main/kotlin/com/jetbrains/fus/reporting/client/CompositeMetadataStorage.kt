/*
 * Builds per-group validators and field-anonymization data from one descriptor set, and replaces
 * both when update gets a new set. The validator map is always rebuilt whole and then assigned to
 * a volatile field, so a reader sees either the old map or the new one, never a partly built one.
 * update refreshes the anonymization storage first and the validators second, so a call made
 * between the two steps can see new fields next to old validators.
 */
package com.jetbrains.fus.reporting.client

import com.intellij.internal.statistic.eventLog.connection.metadata.EventLogBuildParser
import com.intellij.internal.statistic.eventLog.validator.DictionaryStorage
import com.intellij.internal.statistic.eventLog.validator.EventGroupRules
import com.intellij.internal.statistic.eventLog.validator.GroupValidators
import com.intellij.internal.statistic.eventLog.validator.IGroupValidators
import com.intellij.internal.statistic.eventLog.validator.emptyGroupValidators
import com.intellij.internal.statistic.eventLog.validator.rules.impl.RecorderDataValidationRule
import com.intellij.internal.statistic.eventLog.validator.rules.utils.UtilRuleProducer
import com.jetbrains.fus.reporting.anonymization.SimpleFieldsToAnonymizeStorage
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors

/**
 * Answers the metadata questions of a loaded set of descriptors: each group's validators, and the fields to
 * anonymize. The metadata of this version holds no recorder data rules, so their revisions are empty.
 */
class CompositeMetadataStorage<T : Comparable<T>>(
  descriptors: EventGroupRemoteDescriptors,
  private val buildParser: EventLogBuildParser<T>,
  private val excludedFields: List<String>,
  private val utilRulesProducer: UtilRuleProducer,
  skipAnonymizationIds: Set<String>,
  private val dictionaryStorage: DictionaryStorage,
) {
  /**
   * Built once and refreshed in place by update; skipAnonymizationIds is passed in only here.
   */
  private val fieldsToAnonymizeStorage = SimpleFieldsToAnonymizeStorage(descriptors, skipAnonymizationIds)

  /**
   * Volatile, so a map assigned by update is seen by getGroupValidators on other threads; no shown
   * code changes a map after it is built.
   */
  @Volatile
  private var groupValidators: Map<String, IGroupValidators<T>> = createGroupValidators(descriptors)

  fun update(descriptors: EventGroupRemoteDescriptors) {
    fieldsToAnonymizeStorage.update(descriptors)
    groupValidators = createGroupValidators(descriptors)
  }

  fun getFieldsToAnonymize(groupId: String, eventId: String): Set<String> =
    fieldsToAnonymizeStorage.getFieldsToAnonymize(groupId, eventId)

  val skipAnonymizationIds: Set<String>
    get() = fieldsToAnonymizeStorage.skipAnonymizationIds

  /**
   * A group absent from the descriptors, or one that had a null id, gets emptyGroupValidators()
   * rather than null.
   */
  fun getGroupValidators(groupId: String): IGroupValidators<T> = groupValidators[groupId] ?: emptyGroupValidators()

  /**
   * Always false, because an instance can only be made from a set of descriptors that is already
   * loaded.
   */
  fun isUnreachable(): Boolean = false

  fun getSystemDataRulesRevisions(): RecorderDataValidationRule = RecorderDataValidationRule(emptyList())

  fun getClientDataRulesRevisions(): RecorderDataValidationRule = RecorderDataValidationRule(emptyList())

  fun getIdsRulesRevisions(): RecorderDataValidationRule = RecorderDataValidationRule(emptyList())

  /**
   * Groups without an id are dropped; when two groups share an id, toMap keeps the later one.
   */
  private fun createGroupValidators(descriptors: EventGroupRemoteDescriptors): Map<String, IGroupValidators<T>> =
    descriptors.groups.mapNotNull { group ->
      val id = group.id ?: return@mapNotNull null
      // Missing rules become empty collections, so a group with no rules still gets a validator.
      val rules = group.rules
      val eventGroupRules = EventGroupRules(
        rules?.event_id.orEmpty(), rules?.event_data.orEmpty(), rules?.enums.orEmpty(), rules?.regexps.orEmpty(),
        utilRulesProducer, dictionaryStorage, excludedFields)
      // Each bound is parsed on its own, and a missing bound stays null. For example, with
      // DEFAULT_BUILD_PARSER the range from "241" with no upper bound becomes ("0000000241",
      // null). buildRanges stays null when the group lists no builds.
      val buildRanges = group.builds?.map { range -> range.from?.let(buildParser::parse) to range.to?.let(buildParser::parse) }
      id to GroupValidators(eventGroupRules, buildRanges, buildParser)
    }.toMap()
}
