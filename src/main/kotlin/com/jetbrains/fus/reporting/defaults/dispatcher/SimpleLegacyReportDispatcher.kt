/*
 * Escapes incoming events and merges consecutive similar ones through EventMerger, then
 * rate-limits them per group with EventThrottle. Events that pass are placed in EventBuffer, whose
 * callback extends and queues each one and publishes it on RAW_EVENT_TOPIC. Reports are built from
 * batches as a single record tagged with product, device, recorder and the internal flag. The
 * merger feeds the throttle and the buffer, so flushing and closing must go merger, then buffer,
 * then throttle.
 */
package com.jetbrains.fus.reporting.defaults.dispatcher

import com.intellij.internal.statistic.eventLog.escape
import com.intellij.internal.statistic.eventLog.escapeExceptData
import com.jetbrains.fus.reporting.FusClientConfig
import com.jetbrains.fus.reporting.FusEvent
import com.jetbrains.fus.reporting.FusHttpClient
import com.jetbrains.fus.reporting.FusJsonSerializer
import com.jetbrains.fus.reporting.FusLoggerFactory
import com.jetbrains.fus.reporting.Logger
import com.jetbrains.fus.reporting.MessageBus
import com.jetbrains.fus.reporting.RAW_EVENT_TOPIC
import com.jetbrains.fus.reporting.RemoteConfig
import com.jetbrains.fus.reporting.ReportValidator
import com.jetbrains.fus.reporting.model.config.v4.ConfigurationBucketRange
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.LogEventAction
import com.jetbrains.fus.reporting.model.lion3.LogEventGroup
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes

/**
 * Basic implementation for dispatchers that use Lion3 internal format.
 *
 * It covers following dispatch strategy:
 * 1. Receiving events and passing it to buffer with batching and regrouping
 * 2. Buffering events and forming reports from batches and sending it to report dispatcher.
 *   Requires API to publish message on the message bus
 * 3. Throttling and alerting for too frequent events
 */
class SimpleLegacyReportDispatcher(
  private val messageBus: MessageBus,
  private val config: FusClientConfig,
  remoteConfig: RemoteConfig,
  jsonSerializer: FusJsonSerializer,
  httpClient: FusHttpClient,
  fusLoggerFactory: FusLoggerFactory,
  validator: ReportValidator<LogEvent>,
  eventQueue: EventQueue<LogEvent>,
  private val device: String,
  private val internal: () -> Boolean,
  systemLogGroupId: String,
  initialDelay: Duration = 3.minutes,
  eventBufferSize: Int = 5_000,
  private val escapeCharsInData: Boolean = true,
  mergeIgnoredFields: Set<String> = emptySet(),
  extensionsProvider: (DispatcherExtensions<LogEvent>.() -> Unit) = {},
) : AbstractSimpleReportDispatcher<LogEvent, ValidatedFusReport>(
  messageBus, config, remoteConfig, jsonSerializer, httpClient,
  null,
  validator, eventQueue, initialDelay, extensionsProvider,
) {

  private val mergeStrategy: MergeStrategy<LogEvent> = LegacyFilteredMergeStrategy(mergeIgnoredFields)
  private val eventBuffer = EventBuffer<LogEvent>(eventBufferSize, SimpleLegacyReportDispatcherEventBufferClosure(validator)) { event -> queueAndPublish(event) }
  // copyEvent builds a new event with the given event id and group but the original session,
  // build, bucket, time, recorder version and action state; the original data and count are not
  // copied.
  private val eventThrottle = EventThrottle<LogEvent>(
    messageBus,
    config.recorderVersion,
    systemLogGroupId,
    { it.group.id },
    { it.group.version },
    copyEvent = { eventId, groupId, groupVersion, event ->
      LogEvent(
        event.session,
        event.build,
        event.bucket,
        event.time,
        LogEventGroup(groupId, groupVersion),
        event.recorderVersion,
        LogEventAction(eventId, event.event.state)
      )
    },
  )

  // An event merges into the pending one only if it arrives within mergeTimeout of the last merged
  // time and the merge strategy agrees. For example, outside test mode, with the last time at 1000
  // ms, an event at 11000 merges (difference 10000) but one at 11001 does not.
  private val eventMerger = EventMerger(SimpleLegacyReportDispatcherEventMergerClosure, { original, merge, lastTime ->
    merge.time - lastTime <= mergeTimeout.inWholeMilliseconds &&
    mergeStrategy.shouldMerge(original, merge)
  }) { mergedEvent, count ->
    mergedEvent.event.count = count
    eventThrottle.let { throttle ->
      val groupId = throttle.getGroupId(mergedEvent)
      val result = throttle.tryPass(groupId, System.currentTimeMillis())
      // When the group first trips the alert, an alert event is buffered ahead of the event
      // itself, which is still kept.
      if (result.type == EventsRateResultType.ALERT_GROUP) {
        val alertEvent = throttle.copyEvent("validation.too_many_events.alert", throttle.getGroupId(mergedEvent), throttle.getGroupVersion(mergedEvent), mergedEvent)
        eventBuffer.buffer(alertEvent)
        eventBuffer.buffer(mergedEvent)
      } else if (result.type == EventsRateResultType.ACCEPTED) {
        eventBuffer.buffer(mergedEvent)
      } else if (result.report) {
        val (errorGroupId, errorGroupVersion) = throttle.determineErrorGroup(result, mergedEvent)
        val tooManyEvents = throttle.copyEvent("validation.too_many_events", errorGroupId, errorGroupVersion, mergedEvent)
        eventBuffer.buffer(tooManyEvents)
      }
    }
  }

  override val log: Logger by lazy { fusLoggerFactory.getLogger(SimpleLegacyReportDispatcher::class.qualifiedName!!) }

  // Recomputed on each read from config.isTest.
  private val mergeTimeout
    get() = if (config.isTest) 500.milliseconds else 10_000.milliseconds

  // The whole batch becomes one record, and internal() is evaluated anew for each report.
  override fun buildReport(batch: List<LogEvent>): ValidatedFusReport =
    ValidatedFusReport(config.productCode, device, config.recorderCode, internal(), listOf(ValidatedFusRecord(batch)))

  override fun acceptedByBucketRanges(
    event: LogEvent,
    bucketRanges: List<ConfigurationBucketRange>,
    configUnreachable: Boolean
  ): Boolean {
    // With no ranges configured, events are accepted only when the config could not be reached.
    if (bucketRanges.isEmpty()) {
      return configUnreachable
    }
    // A non-numeric bucket can never match a range, so the event is rejected.
    val bucket = event.bucket.toIntOrNull() ?: return false
    return bucketRanges.any { it.contains(bucket) }
  }

  override suspend fun queueEvent(event: LogEvent) {
    // avoids extra time on escaping
    if (!config.isLoggingEnabled()) return
    // Escaping happens only after the logging check and before merging; escapeCharsInData decides
    // whether event data is escaped too.
    eventMerger.merge(if (escapeCharsInData) event.escape() else event.escapeExceptData())
  }

  private suspend fun queueAndPublish(event: LogEvent) {
    val extendedEvent = extendAndQueueEvent(event)
    // A null result from extendAndQueueEvent means nothing is published.
    if (extendedEvent == null) return
    // The published id and data come from the event before extension.
    messageBus.publish(RAW_EVENT_TOPIC, FusEvent(extendedEvent, event.event.id, event.event.data))
  }

  override suspend fun close() {
    // Flushing first lets the merger's pending event pass the throttle before the throttle is
    // closed.
    flush()
    eventThrottle.close()
    super.close()
  }

  override suspend fun flush() {
    // The merger goes first so its pending event reaches the buffer before the buffer is drained.
    eventMerger.flush()
    eventBuffer.flush()
  }
}
