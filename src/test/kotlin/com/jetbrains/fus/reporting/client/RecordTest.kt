/*
 * End-to-end tests of a FusClient built by ClientFixture. Events are queued with queueEvent, and
 * after flushEvents the tests check either the persistent queue's files or the reports the server
 * received. logEvent builds lion4 events for recorder FUS version 3 and product FUSC. Its default
 * build, 1.5, lies inside the metadata's range of 1.0 to 2.0.
 */
package com.jetbrains.fus.reporting.client

import com.jetbrains.fus.reporting.FusEvent
import com.jetbrains.fus.reporting.RAW_EVENT_TOPIC
import com.jetbrains.fus.reporting.anonymization.AnonymizerUtil
import com.jetbrains.fus.reporting.defaults.defaultBusinessLogic
import com.jetbrains.fus.reporting.model.lion4.FusRecorder
import com.jetbrains.fus.reporting.model.lion4.FusReport
import com.jetbrains.fus.reporting.model.lion4.LogEvent
import com.jetbrains.fus.reporting.model.lion4.LogEventAction
import com.jetbrains.fus.reporting.model.lion4.LogEventGroup
import com.jetbrains.fus.reporting.serialization.FusKotlinSerializer
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Defaults are group actions, bucket 7, session s1, and ids holding only device.
 */
fun logEvent(eventId: String, data: Map<String, Any>, group: String = "actions", time: Long = System.currentTimeMillis(),
             ids: Map<String, String> = mapOf("device" to "d1"), build: String = "1.5", bucket: Int = 7) =
  LogEvent(FusRecorder("FUS", 3), "FUSC", ids, false, time, build, "s1", LogEventGroup(group, 1), bucket,
           LogEventAction(eventId, data))

class RecordTest {
  @Test
  fun `recorded events are merged, anonymized, validated and queued`(@TempDir dir: Path) = ClientFixture(dir).use { fixture ->
    val client = fixture.client<LogEvent, FusReport>(listOf(RAW_EVENT_TOPIC)) {
      // device is exempt from hashing, while the user id is hashed.
      defaultBusinessLogic { skipAnonymizationIds = setOf("device") }
    }
    // Metadata is fetched first, since every expected outcome below depends on its rules and
    // anonymized fields.
    client.updateMetadata()
    val now = System.currentTimeMillis()
    val ids = mapOf("device" to "d1", "user" to "u1")
    // These two events differ only in time, 100 ms apart, and are expected to merge into one with
    // count 2.
    client.queueEvent(logEvent("invoked", mapOf("action_id" to "Copy", "user" to "alice"), time = now, ids = ids))
    client.queueEvent(logEvent("invoked", mapOf("action_id" to "Copy", "user" to "alice"), time = now + 100, ids = ids))
    // Cut is not in the actions enum, so action_id becomes validation.unmatched_rule, while lang
    // and count pass.
    client.queueEvent(logEvent("opened", mapOf("action_id" to "Cut", "lang" to "Kotlin", "count" to 3), time = now + 200))
    // This event and the next two are expected to be dropped: an unknown group, id closed, and
    // build 2.1, which lies outside 1.0 to 2.0.
    client.queueEvent(logEvent("invoked", emptyMap(), group = "unknown", time = now + 300))
    client.queueEvent(logEvent("closed", emptyMap(), time = now + 400))
    client.queueEvent(logEvent("opened", emptyMap(), build = "2.1", time = now + 500))
    client.flushEvents()

    // Each non-blank line of the .log files is one JSON event.
    val queued = fixture.queuedLines().map { FusKotlinSerializer().fromJson(it, LogEvent::class) }
    val hashed = AnonymizerUtil.anonymize("salt", "alice") + "#C"
    // Only the merged invoked event and opened remain.
    assertEquals(listOf("invoked", "opened"), queued.map { it.event.id })
    assertEquals(LogEventAction("invoked", mapOf("action_id" to "Copy", "user" to hashed), 2), queued[0].event)
    assertEquals(mapOf("device" to "d1", "user" to AnonymizerUtil.anonymize("salt", "u1") + "#C"), queued[0].ids)
    assertEquals(mapOf("action_id" to "validation.unmatched_rule", "lang" to "Kotlin", "count" to 3), queued[1].event.data)
    // Messages may arrive after flushEvents returns, so the test waits for both.
    fixture.eventually { fixture.messages(RAW_EVENT_TOPIC).size == 2 }
    assertEquals(listOf("invoked", "opened"), fixture.messages(RAW_EVENT_TOPIC).map { (it as FusEvent).eventId })
    client.close()
  }

  @Test
  fun `the in-memory queue sends on flush`(@TempDir dir: Path) = ClientFixture(dir).use { fixture ->
    val client = fixture.client<LogEvent, FusReport> { defaultBusinessLogic { usePersistentQueue = false } }
    client.updateMetadata()
    client.queueEvent(logEvent("invoked", mapOf("action_id" to "Paste")))
    client.flushEvents()
    // single() fails unless exactly one report was received.
    val report = FusKotlinSerializer().fromJson(fixture.server.received().single(), FusReport::class)
    assertEquals(mapOf("action_id" to "Paste"), report.events.single().event.data)
    assertEquals(emptyList<String>(), fixture.queuedLines())
    client.close()
  }
}
