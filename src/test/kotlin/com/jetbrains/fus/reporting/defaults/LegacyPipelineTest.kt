/*
 * Checks the legacy (lion3) business logic end to end and two of its rules in isolation.
 * legacyBusinessLogic builds a client with a device, an internal flag and an in-memory queue.
 * Events queued into it are merged, filtered and throttled, then sent as a single
 * ValidatedFusReport that the test decodes from the stub server. Separate tests check the
 * builder's device precondition and the LegacyFilteredMergeStrategy rules.
 */
package com.jetbrains.fus.reporting.defaults

import com.jetbrains.fus.reporting.FusClientComponents
import com.jetbrains.fus.reporting.client.ClientFixture
import com.jetbrains.fus.reporting.defaults.dispatcher.LegacyFilteredMergeStrategy
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.LogEventAction
import com.jetbrains.fus.reporting.model.lion3.LogEventGroup
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport
import com.jetbrains.fus.reporting.serialization.FusKotlinSerializer
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class LegacyPipelineTest {
  private val start = System.currentTimeMillis()

  /**
   * Defaults give every event session "s1", bucket "7", group version "2", recorder version "3"
   * and the same time, so tests vary only what matters.
   */
  private fun event(id: String, state: Boolean = false, data: Map<String, Any> = emptyMap(), group: String = "actions",
                    bucket: String = "7", time: Long = start) =
    LogEvent("s1", "1.5", bucket, time, LogEventGroup(group, "2"), "3", LogEventAction(id, state, data))

  /**
   * The device and internal values are expected to reappear in the sent report, and without a
   * persistent queue flushEvents sends straight from memory.
   */
  private fun ClientFixture.legacyClient() = client<LogEvent, ValidatedFusReport> {
    legacyBusinessLogic {
      device = "dev-1"
      internal = { true }
      usePersistentQueue = false
    }
  }

  /**
   * single() also asserts that exactly one report was received.
   */
  private fun ClientFixture.report() = FusKotlinSerializer().fromJson(server.received().single(), ValidatedFusReport::class)

  @Test
  fun `lion3 events are merged, validated and sent as one report with device and internal`(@TempDir dir: Path) = ClientFixture(dir).use { fixture ->
    val client = fixture.legacyClient()
    client.updateMetadata()
    // The two Copy events are expected to merge, while both state events stay separate. The
    // unknown group, the closed event and the buckets "300" and "abc" are expected to be left out
    // of the report.
    listOf(event("invoked", data = mapOf("action_id" to "Copy")), event("invoked", data = mapOf("action_id" to "Copy"), time = start + 10),
           event("opened", state = true), event("opened", state = true, time = start + 20), event("invoked", group = "unknown"),
           event("closed"), event("opened", bucket = "300"), event("opened", bucket = "abc")).forEach(client::queueEvent)
    client.flushEvents()
    // The merged event keeps the first event's time and carries count 2.
    val merged = event("invoked", data = mapOf("action_id" to "Copy")).also { it.event.count = 2 }
    assertEquals(ValidatedFusReport("FUSC", "dev-1", "FUS", true, listOf(ValidatedFusRecord(listOf(
      merged, event("opened", state = true), event("opened", state = true, time = start + 20))))), fixture.report())
    client.close()
  }

  @Test
  fun `throttled events are reported in the event's group or, past the total, in the system group`(@TempDir dir: Path) = ClientFixture(dir).use { fixture ->
    fixture.serve("config.json", fixture.config().replace("\"groupAlertThreshold\": \"100\"", "\"groupAlertThreshold\": \"1\", \"dataThreshold\": \"3\""))
    val client = fixture.legacyClient()
    client.updateMetadata()
    // Gives the updated options time to reach the throttle before events are queued.
    Thread.sleep(500)
    val (copy, paste) = listOf("Copy", "Paste").map { event("invoked", data = mapOf("action_id" to it)) }
    listOf(copy, paste, event("opened", state = true), event("opened"), event("invoked")).forEach(client::queueEvent)
    client.flushEvents()
    // Copy passes. Paste is the second in its group, so an alert event is placed before it and it
    // is still sent. The third event passes. The fourth exceeds the total and is replaced by
    // validation.too_many_events in the system.log group, and the fifth is expected to vanish
    // without a report.
    assertEquals(listOf(copy, event("validation.too_many_events.alert"), paste, event("opened", state = true),
                        event("validation.too_many_events").copy(group = LogEventGroup("system.log", "3"))),
                 fixture.report().records.single().events)
    client.close()
  }

  @Test
  fun `the legacy business logic needs a device before it registers anything`() {
    val builder = FusClientComponents.Builder<LogEvent, ValidatedFusReport>()
    // Configuring without a device must throw, and remoteConfigProvider must still be unset
    // afterwards.
    assertThrows<IllegalStateException> { builder.legacyBusinessLogic { internal = { true } } }
    assertThrows<UninitializedPropertyAccessException> { builder.remoteConfigProvider }
  }

  @Test
  fun `legacy merge strategy never merges state events and compares the recorder version`() {
    // Only "duration" is ignored when data is compared, so events differing just there merge.
    val strategy = LegacyFilteredMergeStrategy(setOf("duration"))
    val event = event("invoked", data = mapOf("action_id" to "Copy", "duration" to 5))
    assertTrue(strategy.shouldMerge(event, event("invoked", data = mapOf("action_id" to "Copy", "duration" to 9))))
    // State events never merge, even when identical, and a state event never merges with a
    // non-state one.
    assertFalse(strategy.shouldMerge(event("opened", state = true), event("opened", state = true)))
    assertFalse(strategy.shouldMerge(event("opened"), event("opened", state = true)))
    assertFalse(strategy.shouldMerge(event, event.copy(recorderVersion = "4")))
    assertFalse(strategy.shouldMerge(event, event.copy(bucket = "8")))
    assertFalse(strategy.shouldMerge(event, event.copy(group = LogEventGroup("actions", "3"))))
  }
}
