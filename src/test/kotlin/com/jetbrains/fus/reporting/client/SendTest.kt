/*
 * Checks how the client sends queued events to the fixture's stub server and what it keeps queued
 * on disk. Each test builds a client through ClientFixture, queues events, and drives sending with
 * flushEvents, scheduleSend or close. It then decodes what the server received into FusReport
 * objects and compares their action ids. The first test also reads the per-flush statistics from
 * SEND_INFORMATION_TOPIC, which arrive asynchronously and must be awaited with eventually.
 */
package com.jetbrains.fus.reporting.client

import com.jetbrains.fus.reporting.defaults.defaultBusinessLogic
import com.jetbrains.fus.reporting.defaults.dispatcher.SEND_INFORMATION_TOPIC
import com.jetbrains.fus.reporting.defaults.dispatcher.SendInformationMessage
import com.jetbrains.fus.reporting.model.lion4.FusReport
import com.jetbrains.fus.reporting.model.lion4.LogEvent
import com.jetbrains.fus.reporting.serialization.FusKotlinSerializer
import java.nio.file.Path
import kotlin.time.Duration.Companion.milliseconds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SendTest {
  /**
   * Reduces a report to the "action_id" value of each event in order, so a whole report compares
   * as a plain list.
   */
  private fun FusReport.actions() = events.map { it.event.data["action_id"] }

  /**
   * Decodes every body the stub server received, in the order received, so last() is the most
   * recent send.
   */
  private fun ClientFixture.reports() = server.received().map { FusKotlinSerializer().fromJson(it, FusReport::class) }

  @Test
  fun `rolled over files are sent, kept on failure and sent again`(@TempDir dir: Path) = ClientFixture(dir).use { fixture ->
    val client = fixture.client<LogEvent, FusReport>(listOf(SEND_INFORMATION_TOPIC)) {
      // With a one-byte file limit every queued event fills its file. The assertions below expect
      // a flush to send only the rolled-over files and to leave the current one queued.
      defaultBusinessLogic { persistentQueueMaxFileBytes = 1 }
    }
    client.updateMetadata()
    client.queueEvent(logEvent("invoked", mapOf("action_id" to "Copy")))
    client.queueEvent(logEvent("invoked", mapOf("action_id" to "Paste")))
    client.flushEvents()
    assertEquals(listOf(listOf("Copy")), fixture.reports().map { it.actions() })
    assertEquals(1, fixture.queuedLines().size)

    // With the server failing, the rolled-over Paste file is still posted, which is why a Paste
    // report is recorded. It is expected to stay queued next to the newly written Copy, giving two
    // lines.
    fixture.server.postStatus = 500
    client.queueEvent(logEvent("opened", mapOf("action_id" to "Copy")))
    client.flushEvents()
    assertEquals(listOf("Paste"), fixture.reports().last().actions())
    assertEquals(2, fixture.queuedLines().size)

    // Once the server accepts again, the kept Paste file is resent and removed, and only the
    // current Copy file is left.
    fixture.server.postStatus = 200
    client.flushEvents()
    assertEquals(listOf("Paste"), fixture.reports().last().actions())
    assertEquals(1, fixture.queuedLines().size)

    // close is expected to send the remaining current file, so the queue ends empty and a fourth
    // report with Copy appears.
    client.close()
    assertEquals(listOf(listOf("Copy"), listOf("Paste"), listOf("Paste"), listOf("Copy")), fixture.reports().map { it.actions() })
    assertEquals(emptyList<String>(), fixture.queuedLines())
    fixture.eventually { fixture.messages(SEND_INFORMATION_TOPIC).size >= 3 }
    // One message per flush, in order: the first success, the failure carrying error code "500",
    // then the successful retry.
    val (sent, failed, retried) = fixture.messages(SEND_INFORMATION_TOPIC).map { it as SendInformationMessage }
    assertEquals(listOf(1, 0, 1), listOf(sent.attemptedBatches, sent.failedBatches, sent.successfulBatches))
    assertEquals(listOf(1, 1, 0, listOf("500")), listOf(failed.attemptedBatches, failed.failedBatches, failed.successfulBatches, failed.errorCodes))
    assertEquals(listOf(1, 0, 1), listOf(retried.attemptedBatches, retried.failedBatches, retried.successfulBatches))
  }

  @Test
  fun `scheduleSend sends after its initial delay and close sends what is left`(@TempDir dir: Path) = ClientFixture(dir).use { fixture ->
    val client = fixture.client<LogEvent, FusReport> {
      defaultBusinessLogic {
        usePersistentQueue = false
        dispatcherInitialDelay = 300.milliseconds
      }
    }
    client.updateMetadata()
    client.queueEvent(logEvent("invoked", mapOf("action_id" to "Copy")))
    client.queueEvent(logEvent("invoked", mapOf("action_id" to "Paste")))
    // Taken just before scheduling, so the elapsed time can show the 300 ms initial delay was
    // respected.
    val started = System.currentTimeMillis()
    client.scheduleSend()
    fixture.eventually { fixture.server.received().isNotEmpty() }
    assertTrue(System.currentTimeMillis() - started >= 300)
    // The scheduled send is expected to deliver only Copy, and Paste arrives only when close runs.
    assertEquals(listOf(listOf("Copy")), fixture.reports().map { it.actions() })
    client.close()
    assertEquals(listOf(listOf("Copy"), listOf("Paste")), fixture.reports().map { it.actions() })
  }
}
