/*
 * Escapes, merges, throttles and buffers usage events before queueing and publishing them.
 * queueEvent escapes each event and hands it to the merger. The merger folds close, similar events
 * into one and records how many it absorbed. Each merged event then passes a per-group rate check,
 * which decides what goes into the buffer. The buffer releases events to queueAndPublish, which
 * queues them through the base class and publishes them on the raw event topic. flush and close
 * drain the merger before the buffer, because the merger's output feeds the buffer.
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
import com.jetbrains.fus.reporting.ReportAnonymizer
import com.jetbrains.fus.reporting.ReportValidator
import com.jetbrains.fus.reporting.model.config.v4.ConfigurationBucketRange
import com.jetbrains.fus.reporting.model.lion4.FusReport
import com.jetbrains.fus.reporting.model.lion4.LogEvent
import com.jetbrains.fus.reporting.model.lion4.LogEventAction
import com.jetbrains.fus.reporting.model.lion4.LogEventGroup
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes

/**
 * A report dispatcher that merges, throttles and buffers events before queueing them for sending.
 */
class SimpleReportDispatcher internal constructor(
  private val messageBus: MessageBus,
  private val config: FusClientConfig,
  remoteConfig: RemoteConfig,
  jsonSerializer: FusJsonSerializer,
  httpClient: FusHttpClient,
  fusLoggerFactory: FusLoggerFactory,
  anonymizer: ReportAnonymizer<LogEvent>,
  validator: ReportValidator<LogEvent>,
  eventQueue: EventQueue<LogEvent>,
  systemLogGroupId: String,
  initialDelay: Duration = 3.minutes,
  eventBufferSize: Int = 5000,
  private val escapeCharsInData: Boolean = true,
  mergeIgnoredFields: Set<String> = emptySet(),
  extensionsProvider: DispatcherExtensions<LogEvent>.() -> Unit = {},
) : AbstractSimpleReportDispatcher<LogEvent, FusReport>(
  messageBus,
  config,
  remoteConfig,
  jsonSerializer,
  httpClient,
  anonymizer,
  validator,
  eventQueue,
  initialDelay,
  extensionsProvider
) {
  private val mergeStrategy: MergeStrategy<LogEvent> = FilteredMergeStrategy(mergeIgnoredFields)
  // The last lambda is the buffer's output path: events it releases go to queueAndPublish.
  private val eventBuffer: EventBuffer<LogEvent> = EventBuffer(
    eventBufferSize,
    SimpleReportDispatcherEventBufferClosure(validator),
    { queueAndPublish(it) }
  )
  private val eventThrottle: EventThrottle<LogEvent> = EventThrottle(
    messageBus,
    config.recorderVersion,
    systemLogGroupId,
    { event -> event.group.id },
    { event -> event.group.version.toString() },
    copyEvent = { eventId, groupId, groupVersion, logEvent ->
      LogEvent(
        logEvent.recorder,
        logEvent.product,
        logEvent.ids,
        logEvent.internal,
        logEvent.time,
        logEvent.build,
        logEvent.session,
        LogEventGroup(
          groupId,
          try {
            // The throttle handles group versions as strings, so a version that won't parse falls
            // back to 1; for example "3" becomes 3 and "abc" becomes 1.
            groupVersion.toInt()
          } catch (e: Exception) {
            1
          },
          logEvent.group.state
        ),
        logEvent.bucket,
        LogEventAction(
          id = eventId,
        ),
        logEvent.system_data,
        logEvent.client_data
      )
    }
  )
  // Two events merge only when the new event's time is within mergeTimeout of the last timestamp
  // and the strategy agrees. With the 500 ms test timeout, times 1000 and 1400 (a gap of 400) can
  // merge, but 1000 and 1600 (a gap of 600) cannot.
  private val eventMerger: EventMerger<LogEvent> = EventMerger(
    SimpleReportDispatcherEventMergerClosure,
    { prevEvent, event, lastEventTimestamp ->
      ((event.time - lastEventTimestamp) <= mergeTimeout.inWholeMilliseconds) && mergeStrategy.shouldMerge(
        prevEvent,
        event
      )
    }
  ) { event, eventCount ->
    event.event.count = eventCount
    // the throttle check runs once the merged count is set on the event
    val throttleResult = eventThrottle.tryPass(
      eventThrottle.getGroupId(event),
      System.currentTimeMillis()
    )

    // Branch order matters. ALERT_GROUP buffers an alert followed by the original. ACCEPTED
    // buffers only the original. Any other result buffers only a substitute "too many events"
    // record if report is set, and buffers nothing otherwise, so the original event is dropped.
    when {
      throttleResult.type == EventsRateResultType.ALERT_GROUP -> {
        // send 2 events:
        // - the alert from the throttled group
        // - the original one
        val alertEvent = eventThrottle.copyEvent(
          "validation.too_many_events.alert",
          eventThrottle.getGroupId(event),
          eventThrottle.getGroupVersion(event),
          event
        )
        eventBuffer.buffer(alertEvent)
        eventBuffer.buffer(event)
      }

      throttleResult.type == EventsRateResultType.ACCEPTED -> {
        // send the original event
        eventBuffer.buffer(event)
      }

      // report throttling when the rate is exceeded
      throttleResult.report -> {
        // The error group comes from the throttle result and may differ from the event's own
        // group.
        val (validationGroupId, validationGroupVersion) = eventThrottle.determineErrorGroup(
          throttleResult, event
        )

        val throttledEvent = eventThrottle.copyEvent(
          "validation.too_many_events",
          validationGroupId,
          validationGroupVersion,
          event
        )
        eventBuffer.buffer(throttledEvent)
      }
    }
  }

  override val log: Logger by lazy {
    fusLoggerFactory.getLogger(SimpleReportDispatcher::class.qualifiedName!!)
  }

  // This is a getter, so it is re-read on every merge check. That lets the merger lambda above use
  // it even though it is declared later.
  private val mergeTimeout: Duration
    get() = if (config.isTest) {
      500.milliseconds
    } else {
      10000.milliseconds
    }

  override fun buildReport(batch: List<LogEvent>): FusReport {
    return FusReport(batch)
  }

  override fun acceptedByBucketRanges(
    event: LogEvent,
    bucketRanges: List<ConfigurationBucketRange>,
    configUnreachable: Boolean
  ): Boolean {
    // With no bucket ranges, an event is accepted only when the config could not be reached.
    // Otherwise its bucket must fall in at least one range.
    return if (bucketRanges.isEmpty()) {
      configUnreachable
    } else {
      bucketRanges.any { it.contains(event.bucket) }
    }
  }

  override suspend fun queueEvent(event: LogEvent) {
    // When logging is disabled, events are dropped before merging, so nothing reaches the throttle
    // or the buffer.
    if (!config.isLoggingEnabled()) {
      return
    }
    // escapeCharsInData chooses between escaping the whole event and leaving its data fields
    // unescaped.
    eventMerger.merge(
      if (escapeCharsInData) {
        event.escape()
      } else {
        event.escapeExceptData()
      }
    )
  }

  private suspend fun queueAndPublish(event: LogEvent) {
    // A null from the base class means the event was not queued, and then nothing is published.
    // Otherwise the published message carries the extended event plus the original event's id and
    // data.
    val extendedEvent = extendAndQueueEvent(event) ?: return
    messageBus.publish(
      RAW_EVENT_TOPIC,
      FusEvent(
        extendedEvent,
        event.event.id,
        event.event.data
      )
    )
  }

  override suspend fun close() {
    // Flushing first lets pending events pass through the throttle and buffer before the throttle
    // is closed.
    flush()
    eventThrottle.close()
    super.close()
  }

  override suspend fun flush() {
    // The merger is flushed first so its final merged events land in the buffer before the buffer
    // itself is drained.
    eventMerger.flush()
    eventBuffer.flush()
  }
}
