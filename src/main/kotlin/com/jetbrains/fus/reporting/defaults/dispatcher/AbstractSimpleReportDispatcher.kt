package com.jetbrains.fus.reporting.defaults.dispatcher

import com.jetbrains.fus.reporting.FusClientConfig
import com.jetbrains.fus.reporting.FusHttpClient
import com.jetbrains.fus.reporting.FusJsonSerializer
import com.jetbrains.fus.reporting.FusReportDispatcher
import com.jetbrains.fus.reporting.Logger
import com.jetbrains.fus.reporting.MessageBus
import com.jetbrains.fus.reporting.RemoteConfig
import com.jetbrains.fus.reporting.ReportAnonymizer
import com.jetbrains.fus.reporting.ReportValidator
import com.jetbrains.fus.reporting.model.config.v4.ConfigurationBucketRange
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.time.Duration
import kotlin.time.Duration.Companion.ZERO

/**
 * An abstract class representing a simple report dispatcher for `FusReportDispatcher`.
 *
 * This class serves as a base for implementing custom report dispatchers, providing the foundational
 * logic for adding and sending report events using the `EventQueue` and `FusHttpClient` components.
 *
 * **Usage Example:**
 *
 * ```kotlin
 * val dispatcher = object : AbstractSimpleReportDispatcher<MyEventType, MyReportType>(/* ... */) {
 *   override fun buildReport(batch: List<MyEventType>): MyReportType {
 *     // Custom logic to serialize the batch of events into a report.
 *   }
 * }
 * ```
 *
 * This class can be used as a starting point for creating custom dispatchers suited to specific report types.
 */
abstract class AbstractSimpleReportDispatcher<E, R>(
    messageBus: MessageBus,
    private val config: FusClientConfig,
    private val remoteConfig: RemoteConfig,
    private val jsonSerializer: FusJsonSerializer,
    private val httpClient: FusHttpClient,
    private val anonymizer: ReportAnonymizer<E>?,
    private val validator: ReportValidator<E>,
    private val eventQueue: EventQueue<E>,
    private val initialDelay: Duration,
    extensionsProvider: DispatcherExtensions<E>.() -> Unit = {},
) : FusReportDispatcher<E, R> {

    internal abstract val log: Logger

    private val extensions = DispatcherExtensions<E>().apply(extensionsProvider)
    private val sendInformationAggregator: SendInformationAggregator = DefaultSendInformationAggregator(messageBus)

    init {
        eventQueue.sendInformationAggregator = sendInformationAggregator
    }

    protected abstract fun buildReport(batch: List<E>): R

    /**
     * Whether the event's bucket is in one of the bucket ranges of the release filters; configUnreachable tells
     * that there was no configuration to take them from.
     */
    abstract fun acceptedByBucketRanges(event: E, bucketRanges: List<ConfigurationBucketRange>, configUnreachable: Boolean): Boolean

    /**
     * The bucket ranges of the configuration's release filters for the queue's build type.
     */
    private fun bucketRanges(): List<ConfigurationBucketRange> {
        val releaseFilters = if (eventQueue.buildType == EventLogBuildType.ALL) remoteConfig.provideReleaseFilters()
        else remoteConfig.provideReleaseFilters(eventQueue.buildType.text)
        return releaseFilters.map { ConfigurationBucketRange(it.from, it.to) }
    }

    // Order matters: extensions run first, then anonymization, then validation, so the validator
    // sees the final event. Returns null when validation rejects the event; with recording
    // disabled, or a bucket outside the release filters, the event is still returned but never queued.
    protected suspend fun extendAndQueueEvent(event: E): E? {
        val extendedEvent = extensions.preEventWrite.invoke(event)
        val anonymizedExtendedEvent = anonymizer?.anonymizeEvent(extendedEvent) ?: extendedEvent
        val validatedExtendedEvent = validator.validateEvent(anonymizedExtendedEvent) ?: return null
        if (config.isRecordEnabled.invoke() &&
            acceptedByBucketRanges(validatedExtendedEvent, bucketRanges(), !remoteConfig.isConfigurationReachable())) {
            eventQueue.enqueue(validatedExtendedEvent)
        }
        return validatedExtendedEvent
    }

    private suspend fun dispatchReport(report: R): Boolean {
        try {
            val reportJson = jsonSerializer.toJson(report, isPretty = false)

            val response = httpClient.post(
                url = remoteConfig.sendUrl,
                body = reportJson,
            )

            log.info("Report sent: ${response.statusCode}")

            // Only 2xx counts as delivered; any other status is recorded as an error code, while
            // exceptions return false without recording one.
            return (response.statusCode in 200..299).also {
                if (!it) sendInformationAggregator.addErrorCode(response.statusCode.toString())
            }
        } catch (e: Exception) {
            log.error("Failed to send report: ${e.message}")
            return false
        }
    }

    private suspend fun sendInternal(): SendResult {
        return if (config.isSendEnabled.invoke()) {
            eventQueue.dequeue { batch ->
                sendInformationAggregator.incrementAttemptedBatches()
                val report = buildReport(extensions.preEventsSend.invoke(batch))
                val success = dispatchReport(report)
                sendInformationAggregator.incrementBatches(success)
                success
            }
        } else {
            nextTryAfter(SendResultType.SEND_DISABLED, eventQueue.defaultDelay)
        }
    }

    // Keeps draining the queue while each batch succeeds with no requested delay; returns false if
    // any batch in the loop failed.
    override suspend fun send(): Boolean {
        var success = true
        do {
            val result = sendInternal()
            if (result.resultType.failure) {
                log.error("Failed to send report")
                success = false
            }

            // Aggregated send information is flushed once sending pauses or the batch limit is hit.
            val shouldFlush = result.nextAttemptDelay != ZERO || sendInformationAggregator.isMaxBatchesReached()
            if (shouldFlush) {
                sendInformationAggregator.flush()
            }
        } while (result.resultType.success && result.nextAttemptDelay == ZERO)

        return success
    }

    override suspend fun scheduleSend(): Unit = coroutineScope {
        // Waits the initial delay, then keeps sending periodically while the scope is active.
        delay(initialDelay)
        while (isActive) {
            send()
            delay(eventQueue.defaultDelay)
        }
    }

    // The queue is closed before postClose runs, so extensions observe a dispatcher that no longer
    // accepts events.
    override suspend fun close() {
        eventQueue.close()
        extensions.postClose.invoke(this)
    }
}
