/*
 * Mutable settings read by the lion3 pipeline. Every field has a default except device, and
 * check() throws IllegalStateException when device was never assigned, so call it before the
 * settings are used.
 */
package com.jetbrains.fus.reporting.defaults

import com.intellij.internal.statistic.eventLog.connection.metadata.EventLogBuildParser
import com.intellij.internal.statistic.eventLog.validator.rules.utils.UtilRuleProducer
import com.intellij.internal.statistic.eventLog.validator.rules.utils.ValidationSimpleRuleFactory
import com.jetbrains.fus.reporting.defaults.dispatcher.DispatcherExtensions
import com.jetbrains.fus.reporting.defaults.dispatcher.EventLogBuildType
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes

/**
 * Settings of the lion3 pipeline; as [DefaultBusinessLogicConfig], plus the device and internal flag that every
 * report carries. The device must be set.
 */
class LegacyBusinessLogicConfig {
  /**
   * Reading this before it is assigned throws UninitializedPropertyAccessException; check() tests
   * for that without reading it.
   */
  lateinit var device: String
  /**
   * Kept as a function, so the flag is evaluated each time it is asked for rather than fixed at
   * setup.
   */
  var internal: () -> Boolean = { false }
  var metadataUpdateDelay: MetadataUpdateDelay = MetadataUpdateDelay.LONG
  /**
   * Star-projected, so any parser fits; the default pads each dotted number to ten digits.
   */
  var buildParser: EventLogBuildParser<*> = DEFAULT_BUILD_PARSER
  var excludedFields: List<String> = emptyList()
  var utilRulesProducer: UtilRuleProducer = ValidationSimpleRuleFactory.REJECTING_UTIL_URL_PRODUCER
  var skipAnonymizationIds: Set<String> = emptySet()
  var systemLogGroupId: String = "system.log"
  var dispatcherInitialDelay: Duration = 3.minutes
  var eventBufferSize: Int = 5000
  var escapeCharsInData: Boolean = true
  var usePersistentQueue: Boolean = true
  var dispatcherDefaultDelay: Duration = 3.minutes
  var inMemoryBatchSize: Int = 100
  var persistentQueueBuildType: EventLogBuildType = EventLogBuildType.ALL
  /**
   * 204800 bytes is 200 KiB.
   */
  var persistentQueueMaxFileBytes: Long = 204800L
  var persistentQueueMaxFileAge: Duration = 7.days
  var mergeIgnoredFields: Set<String> = emptySet()
  /**
   * Runs with the dispatcher's DispatcherExtensions as its receiver; the default adds nothing.
   */
  var reportDispatcherExtensions: DispatcherExtensions<LogEvent>.() -> Unit = {}

  fun check() {
    check(::device.isInitialized) { "device must be set for the legacy business logic" }
  }
}
