/*
 * Holds mutable reporting settings with defaults: anonymization, metadata refresh, validation
 * rules, dispatcher timing, buffer and batch sizes, and persistent queue limits. Callers assign
 * only the properties they want to change.
 */
package com.jetbrains.fus.reporting.defaults

import com.intellij.internal.statistic.eventLog.connection.metadata.EventLogBuildParser
import com.intellij.internal.statistic.eventLog.validator.rules.utils.UtilRuleProducer
import com.intellij.internal.statistic.eventLog.validator.rules.utils.ValidationSimpleRuleFactory
import com.jetbrains.fus.reporting.defaults.dispatcher.DispatcherExtensions
import com.jetbrains.fus.reporting.defaults.dispatcher.EventLogBuildType
import com.jetbrains.fus.reporting.model.lion4.LogEvent
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class DefaultBusinessLogicConfig {

  /**
   * Defaults to false, so anonymization stays on unless a caller sets this.
   */
  var disableAnonymization: Boolean = false
  var metadataUpdateDelay: MetadataUpdateDelay = MetadataUpdateDelay.LONG
  var buildParser: EventLogBuildParser<*> = DEFAULT_BUILD_PARSER
  var excludedFields: List<String> = emptyList()
  var utilRulesProducer: UtilRuleProducer = ValidationSimpleRuleFactory.REJECTING_UTIL_URL_PRODUCER
  var skipAnonymizationIds: Set<String> = emptySet()
  var systemLogGroupId: String = "system.log"
  /**
   * This delay and the default delay below are both three minutes, built as kotlin.time Durations.
   */
  var dispatcherInitialDelay: Duration = 3.toDuration(DurationUnit.MINUTES)
  var eventBufferSize: Int = 5000
  var escapeCharsInData: Boolean = true
  var usePersistentQueue: Boolean = true
  var dispatcherDefaultDelay: Duration = 3.toDuration(DurationUnit.MINUTES)
  var inMemoryBatchSize: Int = 100
  var persistentQueueBuildType: EventLogBuildType = EventLogBuildType.ALL
  // 200 KiB
  var persistentQueueMaxFileBytes: Long = 204800L
  /**
   * Seven days by default, next to the 200 KiB per-file size limit above.
   */
  var persistentQueueMaxFileAge: Duration = 7.toDuration(DurationUnit.DAYS)
  var mergeIgnoredFields: Set<String> = emptySet()
  /**
   * A function literal with DispatcherExtensions as its receiver; the empty default registers
   * nothing.
   */
  var reportDispatcherExtensions: DispatcherExtensions<LogEvent>.() -> Unit =
    {}
}
