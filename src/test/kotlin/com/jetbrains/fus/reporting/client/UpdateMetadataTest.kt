/*
 * Checks how the client loads, downloads and caches event metadata and dictionaries, as seen on
 * message bus topics and in files on disk. A client first publishes the bundled scheme on
 * METADATA_LOADED_TOPIC, and each updateMetadata call then either downloads from the fixture's
 * served directory or reuses the stored copy. The stored scheme carries a .meta file holding the
 * server's modification time. Changing the served file and moving its time forward is what
 * triggers a new download. Topic messages arrive asynchronously, so every check of them goes
 * through eventually.
 */
package com.jetbrains.fus.reporting.client

import com.jetbrains.fus.reporting.DICTIONARY_LOADED_TOPIC
import com.jetbrains.fus.reporting.DICTIONARY_UPDATED_TOPIC
import com.jetbrains.fus.reporting.DictionaryUpdate
import com.jetbrains.fus.reporting.LoadError
import com.jetbrains.fus.reporting.LoadErrorType
import com.jetbrains.fus.reporting.METADATA_LOADED_TOPIC
import com.jetbrains.fus.reporting.METADATA_UPDATED_TOPIC
import com.jetbrains.fus.reporting.METADATA_UPDATE_FAILED_TOPIC
import com.jetbrains.fus.reporting.REMOTE_CONFIG_OPTIONS_UPDATED
import com.jetbrains.fus.reporting.bundledFileStorage
import com.jetbrains.fus.reporting.defaults.MetadataUpdateDelay
import com.jetbrains.fus.reporting.defaults.defaultBusinessLogic
import com.jetbrains.fus.reporting.jvm.JvmFileStorage
import com.jetbrains.fus.reporting.model.lion4.FusReport
import com.jetbrains.fus.reporting.model.lion4.LogEvent
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UpdateMetadataTest {
  /**
   * Topics the fixture records, so messages(topic) can return what the client published on each
   * one.
   */
  private val topics = listOf(METADATA_LOADED_TOPIC, METADATA_UPDATED_TOPIC, METADATA_UPDATE_FAILED_TOPIC,
                              DICTIONARY_LOADED_TOPIC, DICTIONARY_UPDATED_TOPIC, REMOTE_CONFIG_OPTIONS_UPDATED)

  @Test
  fun `updates download metadata and dictionaries once and then use the cache`(@TempDir dir: Path) = ClientFixture(dir).use { fixture ->
    val bundled = Files.createDirectories(dir.resolve("bundled"))
    // A bundled scheme with version "7" that the client is expected to load on creation, before
    // any update runs.
    Files.writeString(bundled.resolve("events-scheme.json"), """{"version": "7", "groups": []}""")
    val client = fixture.client<LogEvent, FusReport>(topics) {
      bundledFileStorage { JvmFileStorage(bundled) }
      defaultBusinessLogic()
    }
    fixture.eventually { fixture.messages(METADATA_LOADED_TOPIC) == listOf("7") }

    // The first update is expected to download the served metadata (version "42") and one
    // dictionary, and to publish the remote options.
    client.updateMetadata()
    fixture.eventually { fixture.messages(METADATA_UPDATED_TOPIC) == listOf("42") }
    fixture.eventually { fixture.messages(DICTIONARY_UPDATED_TOPIC).size == 1 }
    assertEquals(listOf(mapOf("groupAlertThreshold" to "100")), fixture.messages(REMOTE_CONFIG_OPTIONS_UPDATED))
    val scheme = fixture.served.resolve("metadata/FUSC/events-scheme.json")
    // The served file's time is truncated to whole seconds, e.g. 1700000000123 becomes
    // 1700000000000, because the stored .meta value is expected to hold it at that precision.
    val lastModified = Files.getLastModifiedTime(scheme).toMillis() / 1000 * 1000
    assertEquals(Files.readString(scheme), Files.readString(fixture.storageDir.resolve("events-scheme.json")))
    assertEquals(lastModified.toString(), Files.readString(fixture.storageDir.resolve("events-scheme.json.meta")))
    assertEquals("Kotlin\nJava\n", Files.readString(fixture.storageDir.resolve("dictionaries/langs.txt")))
    val langs = fixture.served.resolve("dictionaries/FUS/langs.txt")
    assertEquals(DictionaryUpdate("langs.txt", Files.getLastModifiedTime(langs).toMillis() / 1000 * 1000),
                 fixture.messages(DICTIONARY_UPDATED_TOPIC).single())

    // Nothing on the server changed, so this update is expected to load "42" from storage rather
    // than publish a second METADATA_UPDATED message.
    client.updateMetadata()
    fixture.eventually { fixture.messages(METADATA_LOADED_TOPIC) == listOf("7", "42") }
    fixture.eventually { fixture.messages(DICTIONARY_LOADED_TOPIC).isNotEmpty() }
    assertEquals(listOf("42"), fixture.messages(METADATA_UPDATED_TOPIC))

    // Without the served scheme the download fails, and the failure is published as
    // LoadError(LOADING, 404).
    Files.delete(scheme)
    client.updateMetadata()
    fixture.eventually { fixture.messages(METADATA_UPDATE_FAILED_TOPIC) == listOf(LoadError(LoadErrorType.LOADING, 404)) }
    fixture.serve("metadata/FUSC/events-scheme.json", ClientFixture.METADATA.replace("\"42\"", "\"43\""))
    // Moves the served file a minute into the future so that its time is newer than the one stored
    // in the .meta file, which makes the next update download it.
    Files.setLastModifiedTime(scheme, FileTime.fromMillis(System.currentTimeMillis() + 60_000))
    client.updateMetadata()
    fixture.eventually { fixture.messages(METADATA_UPDATED_TOPIC).last() == "43" }
    assertEquals(listOf("42", "43"), fixture.messages(METADATA_UPDATED_TOPIC))
    client.close()
  }

  @Test
  fun `scheduled updates keep running until the client is closed`(@TempDir dir: Path) = ClientFixture(dir).use { fixture ->
    val client = fixture.client<LogEvent, FusReport>(topics) {
      // The short update delay lets the scheduled job repeat within the 20 s wait below.
      defaultBusinessLogic { metadataUpdateDelay = MetadataUpdateDelay.SHORT }
    }
    // The returned job is expected to be cancelled by client.close().
    val job = client.scheduleMetadataUpdate()
    fixture.eventually { fixture.messages(METADATA_UPDATED_TOPIC) == listOf("42") }
    val scheme = fixture.served.resolve("metadata/FUSC/events-scheme.json")
    fixture.serve("metadata/FUSC/events-scheme.json", ClientFixture.METADATA.replace("\"42\"", "\"43\""))
    // Moves the time forward, as in the first test, so the next scheduled run sees version "43" as
    // newer.
    Files.setLastModifiedTime(scheme, FileTime.fromMillis(System.currentTimeMillis() + 60_000))
    fixture.eventually(timeoutMs = 20_000) { fixture.messages(METADATA_UPDATED_TOPIC) == listOf("42", "43") }
    client.close()
    assertTrue(job.isCancelled)
  }
}
