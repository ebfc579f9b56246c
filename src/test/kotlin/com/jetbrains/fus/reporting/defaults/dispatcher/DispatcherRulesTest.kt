/*
 * Checks the dispatcher's building blocks one at a time: rate throttles, merge strategies, the
 * event merger, the persistent queue, the retrier and the send information aggregator. The last
 * test covers bucket-range filtering through a full client. Throttles read their thresholds from
 * options published on the shared message bus. The queue and the aggregator report back through
 * topics on that bus, which the tests subscribe to.
 */
package com.jetbrains.fus.reporting.defaults.dispatcher

import com.jetbrains.fus.reporting.MessageBus
import com.jetbrains.fus.reporting.REMOTE_CONFIG_OPTIONS_UPDATED
import com.jetbrains.fus.reporting.client.ClientFixture
import com.jetbrains.fus.reporting.client.logEvent
import com.jetbrains.fus.reporting.defaults.defaultBusinessLogic
import com.jetbrains.fus.reporting.defaults.retry.Retrier
import com.jetbrains.fus.reporting.jvm.JvmFileStorage
import com.jetbrains.fus.reporting.jvm.JvmLoggerFactory
import com.jetbrains.fus.reporting.model.config.v4.ConfigurationBucketRange
import com.jetbrains.fus.reporting.model.lion4.FusReport
import com.jetbrains.fus.reporting.model.lion4.LogEvent
import com.jetbrains.fus.reporting.serialization.FusKotlinSerializer
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DispatcherRulesTest {
  /**
   * Unconfined runs subscribers in the publishing thread until they suspend, so a published
   * options map or metrics message is usually handled before the next line runs.
   */
  private val messageBus = MessageBus(CoroutineScope(Dispatchers.Unconfined))

  @Test
  fun `window throttle accepts up to its threshold a period, reports the first denial and starts again next period`() = runBlocking {
    // Allows 2 events per 1000 ms period, with the first period starting at 5000.
    val throttle = EventsRateWindowThrottle(2, 1000, 5000)
    // 5000 and 5100 pass. 5200 is the first denial and is reported, and 5999 is denied quietly.
    // 6000 opens the next period, so it and 6001 pass.
    val results = listOf(5000L, 5100, 5200, 5999, 6000, 6001).map { throttle.tryPass(it) }
    assertEquals(listOf(EventRateThrottleResult.ACCEPT, EventRateThrottleResult.ACCEPT, EventRateThrottleResult.DENY_AND_REPORT,
                        EventRateThrottleResult.DENY, EventRateThrottleResult.ACCEPT, EventRateThrottleResult.ACCEPT), results)
  }

  /**
   * The system group "system.log" with version "3" is used for total denials, and the last lambda
   * rebuilds an event under a new id.
   */
  private fun eventThrottle() = EventThrottle<LogEvent>(messageBus, "3", "system.log", { it.group.id }, { it.group.version.toString() },
                                                        { id, _, _, event -> event.copy(event = event.event.copy(id = id)) })

  @Test
  fun `event throttle alerts of a group once, then denies it, with thresholds from the options`() = runBlocking {
    val throttle = eventThrottle()
    // groupAlertThreshold 1 and groupDataThreshold 2 apply per group, so a different group starts
    // from zero.
    messageBus.publish(REMOTE_CONFIG_OPTIONS_UPDATED, mapOf("groupAlertThreshold" to "1", "groupDataThreshold" to "2"))
    val results = (1..4).map { throttle.tryPass("actions", 1000) }
    // The boolean tells whether the result should be reported: the first event is accepted, the
    // second raises a reported alert, the third is the first reported denial, and the fourth is
    // denied quietly.
    assertEquals(listOf(EventsRateResult(EventsRateResultType.ACCEPTED, false), EventsRateResult(EventsRateResultType.ALERT_GROUP, true),
                        EventsRateResult(EventsRateResultType.DENIED_GROUP, true), EventsRateResult(EventsRateResultType.DENIED_GROUP, false)),
                 results)
    assertEquals(EventsRateResultType.ACCEPTED, throttle.tryPass("other", 1000).type)
    // A group denial is reported in the group taken from the given event.
    assertEquals("actions" to "1", throttle.determineErrorGroup(results[2], logEvent("invoked", emptyMap())))
    throttle.close()
  }

  @Test
  fun `event throttle denies every group past the total threshold and reports it in the system group`() = runBlocking {
    val throttle = eventThrottle()
    // With a total threshold of 1, the second event is denied whatever its group, and the denial
    // is reported in the system group.
    messageBus.publish(REMOTE_CONFIG_OPTIONS_UPDATED, mapOf("dataThreshold" to "1"))
    assertEquals(EventsRateResultType.ACCEPTED, throttle.tryPass("actions", 1000).type)
    val denied = throttle.tryPass("other", 1000)
    assertEquals(EventsRateResult(EventsRateResultType.DENIED_TOTAL, true), denied)
    assertEquals("system.log" to "3", throttle.determineErrorGroup(denied, logEvent("invoked", emptyMap())))
  }

  @Test
  fun `merge strategy compares all but the ignored data fields`() {
    // Only time_ms is ignored, so the cases below differ in another data value, a missing field,
    // the event id, the bucket or client_data.
    val strategy = FilteredMergeStrategy(setOf("time_ms"))
    val event = logEvent("invoked", mapOf("action_id" to "Copy", "time_ms" to 5))
    assertTrue(strategy.shouldMerge(event, logEvent("invoked", mapOf("action_id" to "Copy", "time_ms" to 9))))
    assertFalse(strategy.shouldMerge(event, logEvent("invoked", mapOf("action_id" to "Paste", "time_ms" to 5))))
    assertFalse(strategy.shouldMerge(event, logEvent("invoked", mapOf("action_id" to "Copy"))))
    assertFalse(strategy.shouldMerge(event, logEvent("opened", mapOf("action_id" to "Copy", "time_ms" to 5))))
    assertFalse(strategy.shouldMerge(event, logEvent("invoked", mapOf("action_id" to "Copy", "time_ms" to 5), bucket = 8)))
    assertFalse(strategy.shouldMerge(event, event.copy(client_data = mapOf("plan" to "pro"))))
  }

  @Test
  fun `merger counts the events merged into the one it holds`() = runBlocking {
    val merged = mutableListOf<Pair<LogEvent, Int>>()
    // The predicate merges when the new event comes at most 100 ms after lastTime and matches on
    // fields. Each flushed event is reported with its count.
    val merger = EventMerger<LogEvent>({ it.time }, { last, new, lastTime ->
      new.time - lastTime <= 100 && FilteredMergeStrategy(emptySet()).shouldMerge(last, new) }) { event, count -> merged.add(event to count) }
    val copy = mapOf("action_id" to "Copy")
    // 0, 100 and 200 merge, because each gap from the previous event is 100. 301 is 101 after 200,
    // so it starts a new event.
    listOf(0L, 100, 200, 301).forEach { merger.merge(logEvent("invoked", copy, time = it)) }
    merger.merge(logEvent("opened", copy, time = 302))
    merger.flush()
    // The second flush finds nothing held, so it adds nothing.
    merger.flush()
    assertEquals(listOf(0L to 3, 301L to 1, 302L to 1), merged.map { (event, count) -> event.time to count })
  }

  @Test
  fun `persistent queue rolls over full files and deletes old ones`(@TempDir dir: Path) = runBlocking {
    val deleted = mutableListOf<DeletedInformation>()
    val metrics = mutableListOf<Pair<Long, Int>>()
    messageBus.subscribe(LOGS_FILE_DELETED) { deleted.add(it) }
    messageBus.subscribe(LOGS_FILE_METRICS_CALCULATED_TOPIC) { metrics.add(it) }
    val storage = JvmFileStorage(dir)
    // The .meta files record time 1000, making both files very old. Only the file with "all" in
    // its name is expected to be deleted, while the "eap" one stays.
    val old = "event-log-data_all_1000_0a.log"
    Files.writeString(dir.resolve(old), "{}\n")
    Files.writeString(dir.resolve("$old.meta"), "1000")
    val other = "event-log-data_eap_1000_0b.log"
    Files.writeString(dir.resolve(other), "{}\n")
    Files.writeString(dir.resolve("$other.meta"), "1000")
    // Bytes one serialized event takes in a file, counting its newline.
    val line = FusKotlinSerializer().toJson(logEvent("invoked", emptyMap())).length + 1L
    // Room for exactly two events per file.
    val queue = persistentQueue<LogEvent>(messageBus, storage, FusKotlinSerializer(), JvmLoggerFactory(), maxFileBytes = 2 * line)
    repeat(5) { queue.enqueue(logEvent("invoked", emptyMap())) }
    // Five events fill two files, and a metrics pair of (bytes, events) is published for each full
    // file. The fifth event sits in a third current file.
    assertEquals(listOf(2 * line to 2, 2 * line to 2), metrics)
    val logFiles = Files.list(dir).use { files -> files.map { it.fileName.toString() }.filter { it.endsWith(".log") }.toList() }
    assertEquals(3, logFiles.count { it.contains("_all_") })
    assertFalse(Files.exists(dir.resolve(old)))
    assertFalse(Files.exists(dir.resolve("$old.meta")))
    assertTrue(Files.exists(dir.resolve(other)))
    val info = deleted.single()
    // The deleted file held "{}\n", which is 3 bytes.
    assertEquals(listOf(LogsFileDeleteCause.AGE, 3L, EventLogBuildType.ALL), listOf(info.cause, info.fileSizeBytes, info.buildType))
    // Both ages are measured from time 1000, so they far exceed 1,000,000 ms.
    assertTrue(info.ageMs > 1_000_000 && info.queuedMs > 1_000_000)
  }

  @Test
  fun `retrier doubles the delay for each failure in a row up to 64 times and resets on success`() {
    val retrier = Retrier(1.seconds)
    // Each failure in a row doubles the delay from 1 s, and it stays at 64 s from the seventh
    // failure on.
    assertEquals(listOf(1, 2, 4, 8, 16, 32, 64, 64).map { it.seconds }, (1..8).map { retrier.retryAndGetDelay() })
    assertEquals(1.seconds, retrier.resetAndGetDelay())
    // After the reset, doubling starts again from 1 s.
    assertEquals(listOf(1.seconds, 2.seconds), listOf(retrier.retry().delay, retrier.retry().delay))
  }

  @Test
  fun `send information is published when there is some and then starts again`() = runBlocking {
    val messages = mutableListOf<SendInformationMessage>()
    messageBus.subscribe(SEND_INFORMATION_TOPIC) { messages.add(it) }
    val aggregator = DefaultSendInformationAggregator(messageBus)
    // Nothing has been recorded yet, so no message is expected.
    aggregator.flush()
    aggregator.setTotalAmountOfBatches(3)
    // The expected message holds 3, so the first total set in a period is kept.
    aggregator.setTotalAmountOfBatches(5)
    repeat(99) { aggregator.incrementAttemptedBatches() }
    assertFalse(aggregator.isMaxBatchesReached())
    // Max batches is reached at the 100th attempt, not before.
    aggregator.incrementAttemptedBatches()
    assertTrue(aggregator.isMaxBatchesReached())
    aggregator.incrementBatches(success = true, count = 2)
    aggregator.incrementBatches(success = false)
    aggregator.addPath("a.log")
    // Paths form a set, so the duplicate counts once.
    aggregator.addPath("a.log")
    aggregator.addErrorCode("500")
    aggregator.flush()
    // Publishing clears the counters, so this flush publishes nothing.
    aggregator.flush()
    // An error code on its own is enough for the next flush to publish, and its total is null.
    aggregator.addErrorCode("404")
    aggregator.flush()
    assertEquals(listOf(SendInformationMessage(3, 100, 1, 2, setOf("a.log"), listOf("500")),
                        SendInformationMessage(null, 0, 0, 0, emptySet(), listOf("404"))), messages)
  }

  @Test
  fun `events are queued only in the bucket ranges of the release filters`(@TempDir dir: Path) = ClientFixture(dir).use { fixture ->
    fixture.serve("config.json", fixture.config(releaseFilters = """[{"releaseType": "release", "from": 0, "to": 4}, {"releaseType": "eap", "from": 6, "to": 7}]"""))
    val client = fixture.client<LogEvent, FusReport> { defaultBusinessLogic() }
    client.updateMetadata()
    listOf(0, 3, 4, 5, 6, 7).forEach { client.queueEvent(logEvent("invoked", mapOf("action_id" to "Copy"), bucket = it)) }
    client.flushEvents()
    assertEquals(listOf(0, 3, 6), fixture.queuedLines().map { FusKotlinSerializer().fromJson(it, LogEvent::class).bucket })
    val dispatcher = client.components.fusReportDispatcher as SimpleReportDispatcher
    val event = logEvent("invoked", emptyMap(), bucket = 5)
    // An unreachable configuration accepts every bucket. With a reachable one, no ranges means
    // reject, and range 5 to 6 holds bucket 5.
    assertTrue(dispatcher.acceptedByBucketRanges(event, emptyList(), configUnreachable = true))
    assertFalse(dispatcher.acceptedByBucketRanges(event, emptyList(), configUnreachable = false))
    assertTrue(dispatcher.acceptedByBucketRanges(event, listOf(ConfigurationBucketRange(5, 6)), configUnreachable = false))
    client.close()
  }
}
