/*
 * Fills a dictionary storage built over the file storage with the dictionaries named in a JSON
 * list, first from bundled or cached copies and later from a remote location. Both public entry
 * points run under one mutex, so initialization and updates never overlap. Each pass loads and
 * parses the list, fetches every named file through a supplier, writes non-empty contents into the
 * storage and publishes a loaded, updated or failed event per dictionary. Errors are collected
 * into a shared list rather than thrown; update turns a non-empty list into the retrier's next
 * delay.
 */
package com.jetbrains.fus.reporting.defaults.metadata

import com.intellij.internal.statistic.eventLog.validator.DictionaryStorage
import com.intellij.internal.statistic.eventLog.validator.SimpleDictionaryStorage
import com.jetbrains.fus.reporting.DICTIONARY_LIST_LOAD_FAILED_TOPIC
import com.jetbrains.fus.reporting.DICTIONARY_LIST_UPDATE_FAILED_TOPIC
import com.jetbrains.fus.reporting.DICTIONARY_LOADED_TOPIC
import com.jetbrains.fus.reporting.DICTIONARY_LOAD_FAILED_TOPIC
import com.jetbrains.fus.reporting.DICTIONARY_UPDATED_TOPIC
import com.jetbrains.fus.reporting.DICTIONARY_UPDATE_FAILED_TOPIC
import com.jetbrains.fus.reporting.DictionaryUpdate
import com.jetbrains.fus.reporting.FileStorage
import com.jetbrains.fus.reporting.FusClientConfig
import com.jetbrains.fus.reporting.FusHttpClient
import com.jetbrains.fus.reporting.FusJsonSerializer
import com.jetbrains.fus.reporting.FusLoggerFactory
import com.jetbrains.fus.reporting.LoadError
import com.jetbrains.fus.reporting.LoadErrorType
import com.jetbrains.fus.reporting.Logger
import com.jetbrains.fus.reporting.MessageBus
import com.jetbrains.fus.reporting.RemoteConfig
import com.jetbrains.fus.reporting.Topic
import com.jetbrains.fus.reporting.defaults.MetadataUpdateDelay
import com.jetbrains.fus.reporting.model.dictionaries.RemoteDictionaryList
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Duration

/**
 * Retrieves and updates dictionary lists and dictionaries from the specified remote location and stores them into file storage.
 */
class DictionaryFileUpdater(
  private val messageBus: MessageBus,
  loggerFactory: FusLoggerFactory,
  private val config: FusClientConfig,
  httpClient: FusHttpClient,
  fileStorage: FileStorage,
  remoteConfig: RemoteConfig,
  internal val bundledFileStorage: FileStorage?,
  private val jsonSerializer: FusJsonSerializer,
  metadataUpdateDelay: MetadataUpdateDelay
) : AbstractMetadataFileUpdater(loggerFactory, httpClient, fileStorage, remoteConfig, metadataUpdateDelay) {
  private val log: Logger = loggerFactory.getLogger(DictionaryFileUpdater::class.qualifiedName!!)
  val dictionaryStorage: DictionaryStorage = SimpleDictionaryStorage(fileStorage)
  /**
   * Assigned only by updateRemoteConfig at the start of update, so reading it, for example through
   * getNewestDictionariesList, before the first update throws.
   */
  private lateinit var dictionaryUrl: String
  /**
   * Kotlin's Mutex is not reentrant, so neither locked method may call the other.
   */
  private val mutex = Mutex()


  /**
   * Per-step failures are published inside and their collected errors discarded; this catch only
   * handles exceptions that escape, reporting them as UNKNOWN_IO with status -1.
   */
  suspend fun initializeDictionaryStorage() = mutex.withLock() {
    try {
      updateDictionariesBundledOrCached(dictionaryStorage)
    } catch (ex: Exception) {
      log.info("Dictionary load failed: ${ex.message}")
      messageBus.publish(DICTIONARY_LOAD_FAILED_TOPIC, LoadError(LoadErrorType.UNKNOWN_IO, -1))
    }
  }

  /**
   * Returns the success flag with the delay before the next call. Any collected error or escaping
   * exception advances the retrier; a pass without errors resets it. Example: list fetched, one of
   * three dictionaries comes back with null content, one error, so false with the retry delay.
   */
  suspend fun update(): Pair<Boolean, Duration> = mutex.withLock() {
    try {
      updateRemoteConfig()
      val dictionariesUpdateErrors = updateDictionariesWithRemoteFiles()
      return if (dictionariesUpdateErrors.isNotEmpty()) {
        log.info("Dictionary update completed with ${dictionariesUpdateErrors.size} errors")
        false to retrier.retry().delay
      } else {
        true to retrier.reset().delay
      }
    } catch (ex: Exception) {
      log.info("Dictionary update failed: ${ex.message}")
      messageBus.publish(DICTIONARY_UPDATE_FAILED_TOPIC, LoadError(LoadErrorType.UNKNOWN_IO, -1))
      return false to retrier.retry().delay
    }
  }

  private fun updateRemoteConfig() {
    // Trailing slashes are trimmed so exactly one slash joins the recorder code: "x/dicts//" with
    // code "ABC" gives "x/dicts/ABC".
    dictionaryUrl = safeCallRemoteConfig { remoteConfig ->
      (remoteConfig.dictionaryUrl.trimEnd('/')) + "/" + config.recorderCode
    }
  }

  private fun parseDictionaryList(serializer: FusJsonSerializer, json: String): RemoteDictionaryList {
    return serializer.fromJson(json, RemoteDictionaryList::class.java)
  }

  /**
   * Retrieves the list of available dictionaries for the current event log group.
   */
  internal fun getNewestDictionariesList(): MetadataFile = getNewestFile("dictionaries/dictionaries.json", "${dictionaryUrl}/dictionaries.json")

  /**
   * Retrieves the list of available dictionaries for the current event log group from bundled or loaded from cache
   */
  internal fun getNewestDictionariesListBundledOrCached(): MetadataFile =
    getNewestFile("dictionaries/dictionaries.json", "BUNDLED", bundledFileStorage?.getLastModified("dictionaries/dictionaries.json") ?: 0L) {
      // Content is null when there is no bundled storage or no bundled file; it is paired with -1.
      bundledFileStorage?.read("dictionaries/dictionaries.json")?.toString(Charsets.UTF_8) to -1
    }

  private fun updateDictionariesByDictionaryList(
    dictionaryList: RemoteDictionaryList,
    dictionaryStorage: DictionaryStorage,
    dictionaryUpdateErrors: MutableList<Exception>,
    dictionaryLoadTopic: Topic<DictionaryUpdate>,
    dictionaryUpdateTopic: Topic<DictionaryUpdate>,
    dictionaryFailTopic: Topic<LoadError>,
    dictionaryFileSupplier: (String) -> MetadataFile
  ): List<Exception> {
    // associateWith keeps list order; a duplicated name calls the supplier once per occurrence and
    // the map keeps the last result. Failed fetches come back with null content and, like empty
    // ones, are filtered out here, so they never reach the storage.
    dictionaryList.dictionaries
      .associateWith { dictionaryName -> safeCallDictionarySupplier(dictionaryFileSupplier, dictionaryName, dictionaryUpdateErrors, dictionaryFailTopic) }
      .filter { it.value.content.isNullOrEmpty().not() }
      .forEach {
        // The filter above guarantees non-null content here.
        dictionaryStorage.updateDictionaryByName(it.key, it.value.content!!.toByteArray(Charsets.UTF_8))
        // A file served from cache is announced on the load topic, a freshly fetched one on the
        // update topic.
        if (it.value.cacheWasUsed)
          messageBus.publish(dictionaryLoadTopic, DictionaryUpdate(it.key, it.value.lastModified))
        else
          messageBus.publish(dictionaryUpdateTopic, DictionaryUpdate(it.key, it.value.lastModified))

      }
    // Returns the caller's own list, now holding any errors added by safeCallDictionarySupplier.
    return dictionaryUpdateErrors
  }

  private fun safeCallDictionarySupplier(
    dictionaryFileSupplier: (String) -> MetadataFile,
    dictionaryName: String,
    dictionaryUpdateErrors: MutableList<Exception>,
    dictionaryFailTopic: Topic<LoadError>
  ): MetadataFile {
    // A thrown fetch records the exception and publishes LOADING with status -1.
    val dictionaryFile = try {
      dictionaryFileSupplier(dictionaryName)
    } catch (e: Exception) {
      log.info("Failed to update dictionary '${dictionaryName}': ${e.message}")
      dictionaryUpdateErrors += e
      messageBus.publish(dictionaryFailTopic, LoadError(LoadErrorType.LOADING, -1))
      return MetadataFile(null, 0, false)
    }

    // Null content records an error carrying the status code. Empty but non-null content passes
    // through and is later skipped with no error.
    if (dictionaryFile.content == null) {
      dictionaryUpdateErrors += Exception("Failed to retrieve dictionary '${dictionaryName}': status code = ${dictionaryFile.statusCode}")
      messageBus.publish(dictionaryFailTopic, LoadError(LoadErrorType.LOADING, dictionaryFile.statusCode))
      // Both failure paths return a placeholder with null content so the caller's filter drops it.
      return MetadataFile(null, 0, false)
    }
    return dictionaryFile
  }

  private fun getDictionaryList(
    dictionaryUpdateErrors: MutableList<Exception>,
    dictionaryListFailureTopic: Topic<LoadError>,
    jsonSupplier: () -> MetadataFile
  ): RemoteDictionaryList {
    val dictionaryListJson = loadDictionaryList(jsonSupplier, dictionaryUpdateErrors, dictionaryListFailureTopic)
    // Null or empty JSON yields an empty list and no dictionaries are processed; only null has
    // already recorded an error.
    if (dictionaryListJson.isNullOrEmpty()) return RemoteDictionaryList(emptyList())
    return parseDictionaryList(dictionaryListJson, dictionaryUpdateErrors, dictionaryListFailureTopic)
  }

  private fun loadDictionaryList(
    dictionaryListSupplier: () -> MetadataFile,
    dictionaryUpdateErrors: MutableList<Exception>,
    dictionaryListFailureTopic: Topic<LoadError>
  ): String? {
    val dictionaryListFile = try {
      dictionaryListSupplier()
    } catch (e: Exception) {
      log.info("Failed to retrieve dictionary list: ${e.message}")
      dictionaryUpdateErrors += e
      messageBus.publish(dictionaryListFailureTopic, LoadError(LoadErrorType.LOADING, -1))
      return null
    }
    // Unlike the per-dictionary check, null content is still returned, so the caller falls back to
    // an empty list.
    if (dictionaryListFile.content == null) {
      dictionaryUpdateErrors += Exception("Failed to retrieve dictionary list: status code = ${dictionaryListFile.statusCode}")
      messageBus.publish(dictionaryListFailureTopic, LoadError(LoadErrorType.LOADING, dictionaryListFile.statusCode))
    }
    return dictionaryListFile.content
  }

  private fun parseDictionaryList(
    dictionaryListJson: String,
    dictionaryUpdateErrors: MutableList<Exception>,
    dictionaryListFailureTopic: Topic<LoadError>
  ): RemoteDictionaryList {

    // Malformed JSON becomes an empty list with a PARSING failure instead of aborting the pass.
    return try {
      parseDictionaryList(jsonSerializer, dictionaryListJson)
    } catch (e: Exception) {
      log.info("Failed to parse dictionary list: ${e.message}")
      dictionaryUpdateErrors += e
      messageBus.publish(dictionaryListFailureTopic, LoadError(LoadErrorType.PARSING, -1))
      RemoteDictionaryList(emptyList())
    }
  }

  private fun updateDictionariesWithRemoteFiles(): List<Exception> {
    log.info("Updating dictionaries...")
    val dictionaryUpdateErrors = mutableListOf<Exception>()
    // Fetches the list remotely; failures go to the list-update-failed topic.
    val dictionaryList = getDictionaryList(dictionaryUpdateErrors, DICTIONARY_LIST_UPDATE_FAILED_TOPIC) { getNewestDictionariesList() }
    updateDictionariesByDictionaryList(dictionaryList, dictionaryStorage, dictionaryUpdateErrors, DICTIONARY_LOADED_TOPIC, DICTIONARY_UPDATED_TOPIC, DICTIONARY_UPDATE_FAILED_TOPIC) {
      getNewestFile("dictionaries/${it}", "${dictionaryUrl}/${it}")
    }
    // Returns a copy so callers cannot mutate the collected errors.
    return dictionaryUpdateErrors.toList()
  }

  private fun updateDictionariesBundledOrCached(dictionaryStorage: DictionaryStorage?) {
    if (dictionaryStorage == null) return
    // Errors here go into throwaway lists; failures are visible only through the published topics.
    val dictionaryList = getDictionaryList(mutableListOf(), DICTIONARY_LIST_LOAD_FAILED_TOPIC) { getNewestDictionariesListBundledOrCached() }
    // The same topic is passed for load and update, so every stored dictionary is reported as
    // loaded whether or not cache was used.
    updateDictionariesByDictionaryList(dictionaryList, dictionaryStorage, mutableListOf(), DICTIONARY_LOADED_TOPIC, DICTIONARY_LOADED_TOPIC, DICTIONARY_LOAD_FAILED_TOPIC) {
      val fileName = "dictionaries/${it}"
      // Without bundled storage the last-modified time falls back to 0 and the content to null.
      getNewestFile(fileName, "BUNDLED", bundledFileStorage?.getLastModified(fileName) ?: 0L) { bundledFileStorage?.read(fileName)?.toString(Charsets.UTF_8) to -1 }
    }
  }

}
