/*
 * Assembles a sample JVM client for LogEvent reports and sends one event with it. The client is
 * set up from JVM HTTP, file, logger and serializer pieces, plus the default remote config and
 * metadata storage. A message handler prints each metadata version announced on the bus. main
 * queues one event and flushes it, runs a metadata update, and then waits for the scheduled update
 * job to finish.
 */
package com.jetbrains.fus.reporting

import com.jetbrains.fus.reporting.connection.config.RegionCode
import com.jetbrains.fus.reporting.defaults.DEFAULT_BUILD_PARSER
import com.jetbrains.fus.reporting.defaults.DefaultMetadataStorage
import com.jetbrains.fus.reporting.defaults.DefaultRemoteConfig
import com.jetbrains.fus.reporting.defaults.MetadataUpdateDelay
import com.jetbrains.fus.reporting.defaults.defaultBusinessLogic
import com.jetbrains.fus.reporting.jvm.JvmFileStorage
import com.jetbrains.fus.reporting.jvm.JvmHttpClient
import com.jetbrains.fus.reporting.jvm.JvmLoggerFactory
import com.jetbrains.fus.reporting.model.lion4.FusRecorder
import com.jetbrains.fus.reporting.model.lion4.FusReport
import com.jetbrains.fus.reporting.model.lion4.LogEvent
import com.jetbrains.fus.reporting.model.lion4.LogEventAction
import com.jetbrains.fus.reporting.model.lion4.LogEventGroup
import com.jetbrains.fus.reporting.model.userIdToBucket
import com.jetbrains.fus.reporting.serialization.FusKotlinSerializer
import java.net.http.HttpClient
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

/**
 * SupervisorJob lets one child coroutine fail without cancelling the other children of this scope.
 */
val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

private fun printError(throwable: Throwable) {
  println("Something went wrong while handling message:")
  throwable.printStackTrace()
}

/**
 * The user agent joins the product name and version from the config, here "Fus-client/0.0.0".
 */
private fun FusClientComponents.Builder<*, *>.jvmHttpClient() = httpClient { config ->
  JvmHttpClient({ HttpClient.newHttpClient() }, userAgent = "${config.productName}/${config.productVersion}")
}

private fun FusClientComponents.Builder<*, *>.jvmFileStorage() = fileStorage {
  // Each call makes a new temporary directory whose name starts with "fus-client". Nothing here
  // deletes it.
  val path = Files.createTempDirectory("fus-client")
  JvmFileStorage(path)
}

private fun FusClientComponents.Builder<*, *>.bundledJvmFileStorage() = bundledFileStorage {
  // The "!!" throws when no "bundled-metadata" resource is on the class loader's path.
  val resource = JvmFileStorage::class.java.classLoader.getResource("bundled-metadata")!!
  val path = Paths.get(resource.toURI())
  JvmFileStorage(path)
}

/**
 * The last argument passed to the lambda is ignored.
 */
private fun FusClientComponents.Builder<*, *>.defaultRemoteConfig() =
  remoteConfig { config, messageBus, loggerFactory, httpClient, jsonSerializer, _ ->
    DefaultRemoteConfig(config, messageBus, loggerFactory, jsonSerializer, httpClient)
  }

/**
 * The storage uses the SHORT update delay and the default build parser, and it is given both the
 * temporary and the bundled file storage.
 */
private fun FusClientComponents.Builder<*, *>.defaultMetadataStorage() = metadataStorage {
  config, messageBus, loggerFactory, remoteConfig, httpClient, fileStorage, jsonSerializer, bundledFileStorage ->
  DefaultMetadataStorage(config = config,
                         messageBus = messageBus,
                         loggerFactory = loggerFactory,
                         remoteConfig = remoteConfig,
                         httpClient = httpClient,
                         jsonSerializer = jsonSerializer,
                         fileStorage = fileStorage,
                         bundledFileStorage = bundledFileStorage,
                         metadataUpdateDelay = MetadataUpdateDelay.SHORT,
                         buildParser = DEFAULT_BUILD_PARSER)
}

/**
 * This is a top-level property, so the client is built when the file's class is first used, which
 * happens when main starts.
 */
val fusClient = fusClient<LogEvent, FusReport> {
  config = FusClientConfig.Builder().apply {
    recorderCode = "FUS"
    recorderVersion = "0.0.0"
    productCode = "FUSC"
    productVersion = "0.0.0"
    productName = "Fus-client"
    regionCode = RegionCode.ALL
    anonymizationSalt = "<anonymization-salt>"
    // The event is queued and flushed on the calling thread, so it is sent before the updates start.
    enableAsyncEventLogging = false
  }.build()
  // The handler is created with the bus from build, so it hears what the components publish on
  // METADATA_LOADED_TOPIC.
  messageHandlerProviders = listOf(MessageHandlerProvider { messageBus ->
    messageBus.subscribe(METADATA_LOADED_TOPIC) { version: String ->
      println("Metadata was loaded with version: $version")
    }
  })
  // The calls run in order, so each later provider replaces any the default business logic set for
  // the same role.
  componentsSupplier = { it.apply {
    // The default business logic first, with the in-memory queue of a local dispatcher; the remote config and
    // metadata storage below replace its own.
    defaultBusinessLogic { usePersistentQueue = false }
    loggerFactoryProvider = FusLoggerFactoryProvider { JvmLoggerFactory() }
    jsonSerializerProvider = FusJsonSerializerProvider { FusKotlinSerializer() }
    jvmHttpClient()
    jvmFileStorage()
    bundledJvmFileStorage()
    defaultRemoteConfig()
    defaultMetadataStorage()
  } }
}

fun main() {
  // The same id is used for the "device" entry and, through userIdToBucket, for the event's
  // bucket.
  val userId = "1234567"

  // The recorder id and product come from the config, here "FUS" and "FUSC".
  fusClient.queueEvent(
      LogEvent(recorder = FusRecorder(id = fusClient.config.recorderCode, version = 1),
               product = fusClient.config.productCode,
               ids = mapOf("device" to userId),
               internal = false,
               time = System.currentTimeMillis(),
               build = "654321",
               session = null,
               group = LogEventGroup(id = "actions", version = 1, state = false),
               bucket = userIdToBucket(userId),
               event = LogEventAction(id = "action.invoked",
                                       data = hashMapOf("action_id" to "FileOpened", "lang" to "Kotlin"))))
  fusClient.flushEvents()

  fusClient.updateMetadata()
  // runBlocking holds the main thread until the scheduled update job completes, so main does not
  // return before then.
  runBlocking { fusClient.scheduleMetadataUpdate().join() }
}
