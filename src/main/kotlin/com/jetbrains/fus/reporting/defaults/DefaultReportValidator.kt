package com.jetbrains.fus.reporting.defaults

import com.intellij.internal.statistic.eventLog.validator.ValidationResultType
import com.jetbrains.fus.reporting.MetadataStorage
import com.jetbrains.fus.reporting.ReportValidator
import com.jetbrains.fus.reporting.model.lion4.LogEvent

/**
 * Validates lion4 events against the metadata.
 */
class DefaultReportValidator(private val metadataStorage: MetadataStorage<*>) : ReportValidator<LogEvent> {
  /**
   * Returns a copy carrying the validated data and leaves the given event unchanged; null means
   * the event is rejected.
   */
  override fun validateEvent(event: LogEvent): LogEvent? =
    metadataStorage.validateData(event.group.id, event.build, event.event.id, event.event.data)
      ?.let { data -> event.copy(event = event.event.copy(data = data)) }

  override fun isUnreachable(): Boolean = metadataStorage.isUnreachable()
}

/**
 * Null when the group is unknown, the build is outside the group's build ranges or the event id is not accepted;
 * else the data with each value that no rule of its field accepts replaced.
 */
internal fun MetadataStorage<*>.validateData(groupId: String, build: String, eventId: String, data: Map<String, Any>): Map<String, Any>? {
  val validators = getGroupValidators(groupId)
  val rules = validators.eventGroupRules ?: return null
  if (!validators.acceptsBuild(build) || rules.validateEventId(eventId) != ValidationResultType.ACCEPTED) return null
  // Every key is kept and only its value is replaced. Empty data gives an empty map, not null.
  return data.mapValues { (key, value) -> rules.validateEventData(key, value) }
}
