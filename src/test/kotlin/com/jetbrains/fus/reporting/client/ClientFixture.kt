/*
 * For each test directory, sets up a ReportingServerStub that serves files written under served/,
 * a storage directory for the client's files, and a log of bus messages. The init block writes a
 * v4 configuration, metadata for FUSC and a dictionary list with langs.txt. It then points the
 * global fus.config.url property at the served config. close() clears that property and stops the
 * server, so a fixture should be closed before the next one is made. client() builds a FusClient
 * with fixed test settings and JVM components.
 */
package com.jetbrains.fus.reporting.client

import com.jetbrains.fus.reporting.FusClient
import com.jetbrains.fus.reporting.FusClientComponents
import com.jetbrains.fus.reporting.FusClientConfig
import com.jetbrains.fus.reporting.FusJsonSerializerProvider
import com.jetbrains.fus.reporting.FusLoggerFactoryProvider
import com.jetbrains.fus.reporting.MessageHandlerProvider
import com.jetbrains.fus.reporting.Topic
import com.jetbrains.fus.reporting.connection.config.RegionCode
import com.jetbrains.fus.reporting.fileStorage
import com.jetbrains.fus.reporting.httpClient
import com.jetbrains.fus.reporting.jvm.JvmFileStorage
import com.jetbrains.fus.reporting.jvm.JvmHttpClient
import com.jetbrains.fus.reporting.jvm.JvmLoggerFactory
import com.jetbrains.fus.reporting.serialization.FusKotlinSerializer
import java.net.http.HttpClient
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import stubs.ReportingServerStub

/**
 * The server stand-in on this machine serving a configuration, metadata and dictionaries written by the test, and
 * clients built as a user builds them, pointed at it through the fus.config.url setting.
 */
class ClientFixture(private val dir: Path) : AutoCloseable {
  /**
   * A file written under served/ is requested as server.url plus the same relative path, which is
   * how the config URL and the endpoints below reach it.
   */
  val served: Path = Files.createDirectories(dir.resolve("served"))
  val server = ReportingServerStub(served, dir.resolve("received"))
  val storageDir: Path = Files.createDirectories(dir.resolve("storage"))
  /**
   * A CopyOnWriteArrayList, so the test thread can read while bus handlers append. Each entry
   * pairs a topic name with a message.
   */
  val messages = CopyOnWriteArrayList<Pair<String, Any>>()

  init {
    serve("config.json", config())
    serve("metadata/FUSC/events-scheme.json", METADATA)
    serve("dictionaries/FUS/dictionaries.json", """{"dictionaries": ["langs.txt"]}""")
    serve("dictionaries/FUS/langs.txt", "Kotlin\nJava\n")
    // Set only after every file is in place; close() clears it.
    System.setProperty("fus.config.url", server.url + "config.json")
  }

  fun serve(path: String, content: String) {
    // Creates the parent directories, so nested paths such as metadata/FUSC/ can be written.
    Files.createDirectories(served.resolve(path).parent)
    Files.writeString(served.resolve(path), content)
  }

  /**
   * The borders start at 1.0 with no upper end, so productVersion 1.0 matches. The default filter
   * spans buckets 0 until 256, which covers every bucket that userIdToBucket returns. For the
   * metadata URL, the trailing slash is trimmed and /FUSC/events-scheme.json appended, giving
   * server.url + metadata/FUSC/events-scheme.json, the file served above.
   */
  fun config(send: String = "send", releaseFilters: String = """[{"releaseType": "release", "from": 0, "to": 256}]""") = """
    {"productCode": "FUSC", "versions": [{"majorBuildVersionBorders": {"from": "1.0"}, "releaseFilters": $releaseFilters,
      "endpoints": {"send": "${server.url}$send", "metadata": "${server.url}metadata/", "dictionary": "${server.url}dictionaries/"},
      "options": {"groupAlertThreshold": "100"}}]}
  """

  /**
   * components runs last inside componentsSupplier, so a test's settings there apply after the JVM
   * components are set.
   */
  fun <E, R> client(topics: List<Topic<*>> = emptyList(), async: Boolean = false, components: FusClientComponents.Builder<E, R>.() -> Unit): FusClient<E, R> =
    FusClient.Builder<E, R>().apply {
      config = FusClientConfig.Builder().apply {
        productName = "test"
        productCode = "FUSC"
        productVersion = "1.0"
        recorderCode = "FUS"
        recorderVersion = "3"
        regionCode = RegionCode.ALL
        anonymizationSalt = "salt"
        isTest = true
        reduceInitialMetadataUpdateDelay = true
        enableAsyncEventLogging = async
      }.build()
      // Adds one handler per requested topic; each stores that topic's messages under the topic
      // name.
      messageHandlerProviders = topics.map { topic -> record(topic) }
      // JvmHttpClient gets a string built from productName and productVersion, which is test/1.0
      // here. File storage goes to storageDir, which queuedLines reads.
      componentsSupplier = {
        it.loggerFactoryProvider = FusLoggerFactoryProvider { JvmLoggerFactory() }
        it.jsonSerializerProvider = FusJsonSerializerProvider { FusKotlinSerializer() }
        it.httpClient { config -> JvmHttpClient({ HttpClient.newHttpClient() }, "${config.productName}/${config.productVersion}") }
        it.fileStorage { JvmFileStorage(storageDir) }
        it.components()
      }
    }.build()

  /**
   * The subscribe callback may run on another thread, hence the thread-safe list.
   */
  private fun <T : Any> record(topic: Topic<T>) = MessageHandlerProvider { bus -> bus.subscribe(topic) { messages.add(topic.name to it) } }

  /**
   * Filters by name only, so two topics with the same name would mix.
   */
  fun messages(topic: Topic<*>): List<Any> = messages.filter { it.first == topic.name }.map { it.second }

  /** The lines of the persistent queue's files. */
  fun queuedLines(): List<String> = Files.list(storageDir).use { files ->
    files.filter { it.fileName.toString().endsWith(".log") }.sorted().toList().flatMap { Files.readAllLines(it) }.filter { it.isNotBlank() }
  }

  /** Waits for the condition, five seconds unless told otherwise. */
  fun eventually(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    // The condition is checked before any sleep, so one that already holds returns at once.
    while (!condition()) {
      // Once time runs out, this throws IllegalStateException listing every message recorded so
      // far.
      check(System.currentTimeMillis() < end) { "timed out; messages: $messages" }
      Thread.sleep(20)
    }
  }

  override fun close() {
    // Clears the property before stopping the server, so a later fixture starts from no setting.
    System.clearProperty("fus.config.url")
    server.close()
  }

  companion object {
    /**
     * Only group actions, for builds 1.0 to 2.0, allows ids invoked and opened. Its action_id must
     * be Copy or Paste, and lang must be a line of langs.txt. Only user in invoked is marked for
     * anonymization. RecordTest relies on these rules.
     */
    const val METADATA = """
      {"version": "42", "groups": [
        {"id": "actions", "builds": [{"from": "1.0", "to": "2.0"}],
         "rules": {"event_id": ["{enum:invoked|opened}", "{regexp:validation\\..*}"],
                   "event_data": {"action_id": ["{enum#actions}"], "lang": ["{dictionary#langs.txt}"], "user": ["{regexp#hash}"],
                                  "count": ["{regexp:[0-9]+}"]},
                   "enums": {"actions": ["Copy", "Paste"]}, "regexps": {"hash": "[0-9a-f]{64}#C"}},
         "anonymized_fields": [{"event": "invoked", "fields": ["user"]}]},
        {"id": "system.log", "rules": {"event_id": ["{regexp:validation\\..*}"]}}
      ]}
    """
  }
}
