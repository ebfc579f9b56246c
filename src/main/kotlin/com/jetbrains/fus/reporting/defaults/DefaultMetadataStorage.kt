/*
 * Serves event-log metadata queries by delegating to the composite storage that the metadata file
 * updater holds, and returns empty fallbacks while that storage is null. Construction wires three
 * updaters: remote options, dictionaries, and metadata, with the metadata updater reading the
 * dictionary updater's storage. The constructor then blocks until both storages have been
 * initialized. Updates run either once, synchronously, through update(), or in the background as a
 * single shared Job made of three endless loops. close() cancels that Job.
 */
package com.jetbrains.fus.reporting.defaults

import com.intellij.internal.statistic.eventLog.connection.metadata.EventLogBuildParser
import com.intellij.internal.statistic.eventLog.validator.IGroupValidators
import com.intellij.internal.statistic.eventLog.validator.emptyGroupValidators
import com.intellij.internal.statistic.eventLog.validator.rules.impl.RecorderDataValidationRule
import com.intellij.internal.statistic.eventLog.validator.rules.utils.UtilRuleProducer
import com.intellij.internal.statistic.eventLog.validator.rules.utils.ValidationSimpleRuleFactory
import com.jetbrains.fus.reporting.FileStorage
import com.jetbrains.fus.reporting.FusClientConfig
import com.jetbrains.fus.reporting.FusHttpClient
import com.jetbrains.fus.reporting.FusJsonSerializer
import com.jetbrains.fus.reporting.FusLoggerFactory
import com.jetbrains.fus.reporting.Logger
import com.jetbrains.fus.reporting.MessageBus
import com.jetbrains.fus.reporting.MetadataStorage
import com.jetbrains.fus.reporting.RemoteConfig
import com.jetbrains.fus.reporting.client.CompositeMetadataStorage
import com.jetbrains.fus.reporting.defaults.config.RemoteOptionsUpdater
import com.jetbrains.fus.reporting.defaults.metadata.DictionaryFileUpdater
import com.jetbrains.fus.reporting.defaults.metadata.MetadataFileUpdater
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultMetadataStorage<T : Comparable<T>>(
  private val config: FusClientConfig,
  private val messageBus: MessageBus,
  loggerFactory: FusLoggerFactory,
  private val remoteConfig: RemoteConfig,
  httpClient: FusHttpClient,
  jsonSerializer: FusJsonSerializer,
  fileStorage: FileStorage,
  bundledFileStorage: FileStorage? = null,
  private val metadataUpdateDelay: MetadataUpdateDelay = MetadataUpdateDelay.LONG,
  buildParser: EventLogBuildParser<T>,
  excludedFields: List<String> = emptyList(),
  utilRulesProducer: UtilRuleProducer = ValidationSimpleRuleFactory.REJECTING_UTIL_URL_PRODUCER,
  skipAnonymizationIds: Set<String> = emptySet()
) : MetadataStorage<T> {

  private val log: Logger = loggerFactory.getLogger(DefaultMetadataStorage::class.qualifiedName!!)
  private val remoteOptionsUpdater: RemoteOptionsUpdater = RemoteOptionsUpdater(remoteConfig, messageBus, loggerFactory, metadataUpdateDelay.duration)
  /**
   * This must be declared before metadataFileUpdater, because Kotlin runs property initializers in
   * order and its dictionaryStorage is passed to the metadata updater below.
   */
  private val dictionaryFileUpdater: DictionaryFileUpdater =
    DictionaryFileUpdater(
      messageBus,
      loggerFactory,
      config,
      httpClient,
      fileStorage,
      remoteConfig,
      bundledFileStorage,
      jsonSerializer,
      metadataUpdateDelay
    )
  private val metadataFileUpdater: MetadataFileUpdater<T> = MetadataFileUpdater(
    messageBus,
    loggerFactory,
    httpClient,
    fileStorage,
    remoteConfig,
    bundledFileStorage,
    jsonSerializer,
    metadataUpdateDelay,
    buildParser,
    dictionaryFileUpdater.dictionaryStorage,
    excludedFields,
    utilRulesProducer,
    skipAnonymizationIds
  )

  /**
   * Guards updateJob so that concurrent calls to update(scope) launch no more than one background
   * job.
   */
  private val updateJobMutex = Mutex()
  private var updateJob: Job? = null

  /**
   * This runs after the property initializers above. runBlocking holds the constructing thread
   * until both storages have finished initializing.
   */
  init {
    log.info("Initializing metadata storage...")
    runBlocking { tryInitializeCompositeMetadataStorage() }
  }

  private fun getCompositeMetadataStorage(): CompositeMetadataStorage<T>? = metadataFileUpdater.compositeMetadataStorage

  /**
   * Dictionaries are initialized first, because the metadata updater was built around the
   * dictionary storage.
   */
  private suspend fun tryInitializeCompositeMetadataStorage() {
    dictionaryFileUpdater.initializeDictionaryStorage()
    metadataFileUpdater.initializeMetadataStorage()
  }

  // Runs updateFunc forever, waiting the duration it returns between runs
  internal fun CoroutineScope.scheduledUpdate(jobName: String, updateFunc: suspend () -> Pair<Boolean, Duration>): Job {
    return launch {
      // The first run waits three minutes unless the config asks for a reduced initial delay.
      // After that, each wait is whatever the previous run returned.
      if (!config.reduceInitialMetadataUpdateDelay) {
        delay(3.minutes)
      }

      // Only the returned Duration is used and the success flag is dropped. For example, a result
      // of (false, 10 minutes) still schedules the next run ten minutes later. The loop ends only
      // when the coroutine is cancelled.
      var duration = updateFunc().second

      while (true) {
        log.info("scheduling $jobName update in $duration")
        delay(duration)
        duration = updateFunc().second
      }
    }
  }

  /**
   * If a job already exists, it is returned even if it was launched in another scope. Nothing here
   * resets updateJob, so every later call returns that same Job.
   */
  suspend fun update(scope: CoroutineScope): Job {
    return updateJobMutex.withLock {
      updateJob ?: scope.launch {
        runUpdateJob()
      }.also {
        updateJob = it
      }
    }
  }

  override suspend fun scheduleUpdate() {
    // When this call launches the job, coroutineScope waits for it, and since the loops never
    // finish, it suspends until cancellation. If a job already existed, nothing is launched in
    // this scope and it returns at once.
    coroutineScope { update(this) }
  }

  /**
   * Runs the scheduled updates of the remote config options, the metadata and the dictionaries side by side.
   */
  private suspend fun runUpdateJob() = coroutineScope {
    // The three loops are sibling children, so they run concurrently and cancelling the parent job
    // stops all of them.
    scheduledUpdate("remote config options") { notifyRemoteConfigUpdate() }
    scheduledUpdate("metadata") { updateMetadataInitializingMetadataStorage() }
    scheduledUpdate("dictionaries") { updateDictionaries() }
  }

  internal suspend fun updateMetadataInitializingMetadataStorage(): Pair<Boolean, Duration> {
    // This retries initialization whenever earlier attempts left the composite storage null, so a
    // failed startup can recover on a later scheduled run.
    if (!metadataFileUpdater.isCompositeMetadataStorageInitialized()) {
      log.info("CompositeMetadataStorage not initialized, attempting initialization")
      tryInitializeCompositeMetadataStorage()
    }
    return metadataFileUpdater.update()
  }

  internal suspend fun updateDictionaries(): Pair<Boolean, Duration> = dictionaryFileUpdater.update()

  internal suspend fun notifyRemoteConfigUpdate(): Pair<Boolean, Duration> = remoteOptionsUpdater.updateRemoteConfig()

  /**
   * The three updates run once each, in sequence. Every result is taken before combining, so a
   * failure does not skip the rest. For example, true, false and true yield false.
   */
  override fun update(): Boolean = runBlocking {
    val optionsResult = notifyRemoteConfigUpdate().first
    val metadataResult = updateMetadataInitializingMetadataStorage().first
    val dictionaryResult = updateDictionaries().first
    optionsResult && metadataResult && dictionaryResult
  }

  /**
   * This re-reads the remote config and re-initializes both storages in the same order as
   * construction. The update results are ignored.
   */
  override fun reload() {
    runBlocking {
      notifyRemoteConfigUpdate()
      dictionaryFileUpdater.initializeDictionaryStorage()
      metadataFileUpdater.initializeMetadataStorage()
    }
  }

  /**
   * While the composite storage is null, no fields are anonymized.
   */
  override fun getFieldsToAnonymize(groupId: String, eventId: String): Set<String> {
    val compositeMetadataStorage = getCompositeMetadataStorage()
    return compositeMetadataStorage?.getFieldsToAnonymize(groupId, eventId) ?: emptySet()
  }

  override val skipAnonymizationIds: Set<String>
    get() {
      val compositeMetadataStorage = getCompositeMetadataStorage()
      return compositeMetadataStorage?.skipAnonymizationIds ?: emptySet()
    }

  /**
   * Without a composite storage, the empty group validators are returned.
   */
  override fun getGroupValidators(groupId: String): IGroupValidators<T> {
    val compositeMetadataStorage = getCompositeMetadataStorage()
    return compositeMetadataStorage?.getGroupValidators(groupId) ?: emptyGroupValidators()
  }

  /**
   * A missing composite storage counts as unreachable.
   */
  override fun isUnreachable(): Boolean = getCompositeMetadataStorage()?.isUnreachable() ?: true

  /**
   * This and the next two getters fall back to a rule built from an empty list when there is no
   * composite storage.
   */
  override fun getSystemDataRulesRevisions(): RecorderDataValidationRule {
    val compositeMetadataStorage = getCompositeMetadataStorage()
    return compositeMetadataStorage?.getSystemDataRulesRevisions() ?: RecorderDataValidationRule(emptyList())
  }

  override fun getClientDataRulesRevisions(): RecorderDataValidationRule {
    val compositeMetadataStorage = getCompositeMetadataStorage()
    return compositeMetadataStorage?.getClientDataRulesRevisions() ?: RecorderDataValidationRule(emptyList())
  }

  override fun getIdsRulesRevisions(): RecorderDataValidationRule {
    val compositeMetadataStorage = getCompositeMetadataStorage()
    return compositeMetadataStorage?.getIdsRulesRevisions() ?: RecorderDataValidationRule(emptyList())
  }

  /**
   * This cancels the background job without waiting for it to finish. It does nothing if
   * scheduling never ran.
   */
  override suspend fun close() {
    updateJob?.cancel()
  }
}
