/*
 * Runs main() on its own thread against a ReportingServerStub that serves the files under
 * stubs/server-data. It then checks that the single report received holds the expected event. The
 * config URL is passed through the fus.config.url system property and cleared afterwards.
 */
package com.jetbrains.fus.reporting

import com.jetbrains.fus.reporting.model.lion4.FusReport
import com.jetbrains.fus.reporting.serialization.FusKotlinSerializer
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.ReportingServerStub

class MainTest {
  @Test
  fun `Main's event arrives at the server stand-in as a report`(@TempDir dir: Path) {
    // Port 8765 must match the port in the URL set on the next line.
    ReportingServerStub(Paths.get("stubs/server-data").toAbsolutePath(), dir, 8765).use { server ->
      System.setProperty("fus.config.url", "http://localhost:8765/config/v4/FUS/FUSC.json")
      try {
        val start = thread { main() }
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms, for up to ten seconds, until the first report arrives.
        while (server.received().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        val event = FusKotlinSerializer().fromJson(server.received().single(), FusReport::class).events.single()
        assertEquals(listOf("FUS", "FUSC", "actions", "action.invoked"), listOf(event.recorder.id, event.product, event.group.id, event.event.id))
        assertEquals(mapOf("action_id" to "FileOpened", "lang" to "Kotlin"), event.event.data)
        // main() is expected to return once fusClient is closed; the join waits up to five seconds
        // for that.
        fusClient.close()
        start.join(5000)
        assertFalse(start.isAlive)
      }
      finally {
        System.clearProperty("fus.config.url")
      }
    }
  }
}
