/*
 * Two builder extensions wire a FUS client: remote config, metadata storage, anonymizer, validator
 * and a report dispatcher whose event queue is either persistent or in memory. Each one applies
 * the caller's init block to a fresh config object exactly once, and every factory lambda it
 * registers reads that same config object when the builder invokes it. The default variant serves
 * lion4 events and may anonymize reports. The legacy variant serves lion3 events, calls check() on
 * its config, never anonymizes, and gives the dispatcher device and internal values. The later
 * factories take metadataStorage, remoteConfig, anonymizer and validator as lambda parameters
 * instead of constructing them.
 */
package com.jetbrains.fus.reporting.defaults

import com.jetbrains.fus.reporting.FusClientComponents
import com.jetbrains.fus.reporting.MetadataStorage
import com.jetbrains.fus.reporting.defaults.dispatcher.EventQueue
import com.jetbrains.fus.reporting.defaults.dispatcher.InMemoryChannelQueue
import com.jetbrains.fus.reporting.defaults.dispatcher.PersistentQueue
import com.jetbrains.fus.reporting.defaults.dispatcher.SimpleLegacyReportDispatcher
import com.jetbrains.fus.reporting.defaults.dispatcher.SimpleReportDispatcher
import com.jetbrains.fus.reporting.metadataStorage
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport
import com.jetbrains.fus.reporting.model.lion4.FusReport
import com.jetbrains.fus.reporting.model.lion4.LogEvent
import com.jetbrains.fus.reporting.remoteConfig
import com.jetbrains.fus.reporting.reportAnonymizer
import com.jetbrains.fus.reporting.reportDispatcher
import com.jetbrains.fus.reporting.reportValidator
import com.jetbrains.fus.reporting.model.lion3.LogEvent as LegacyReportEvent

/**
 * The init block defaults to empty, so calling this with no block keeps every default of
 * DefaultBusinessLogicConfig.
 */
fun FusClientComponents.Builder<LogEvent, FusReport>.defaultBusinessLogic(
  init: DefaultBusinessLogicConfig.() -> Unit = {},
) {
  // Built before any factory is registered, so each lambda below captures this single instance and
  // sees the values init set.
  val businessLogicConfig = DefaultBusinessLogicConfig().apply(init)
  // The sixth factory parameter is ignored; only the other five reach DefaultRemoteConfig.
  remoteConfig { config, messageBus, loggerFactory, httpClient, jsonSerializer, _ ->
    DefaultRemoteConfig(
      config = config,
      messageBus = messageBus,
      loggerFactory = loggerFactory,
      jsonSerializer = jsonSerializer,
      httpClient = httpClient,
    )
  }
  // Apart from the builder-supplied services, every tuning value here (update delay, build parser,
  // excluded fields, util rules, skipped anonymization ids) comes from the business logic config.
  metadataStorage { config, messageBus, loggerFactory, remoteConfig, httpClient, fileStorage, jsonSerializer, bundledFileStorage ->
    DefaultMetadataStorage(
      config = config,
      messageBus = messageBus,
      loggerFactory = loggerFactory,
      remoteConfig = remoteConfig,
      httpClient = httpClient,
      fileStorage = fileStorage,
      bundledFileStorage = bundledFileStorage,
      jsonSerializer = jsonSerializer,
      metadataUpdateDelay = businessLogicConfig.metadataUpdateDelay,
      buildParser = businessLogicConfig.buildParser,
      excludedFields = businessLogicConfig.excludedFields,
      utilRulesProducer = businessLogicConfig.utilRulesProducer,
      skipAnonymizationIds = businessLogicConfig.skipAnonymizationIds,
    )
  }
  // The choice is made when the factory runs: with disableAnonymization set, reports pass through
  // a NoOpAnonymizer and the salt is never read.
  reportAnonymizer { config, metadataStorage ->
    if (businessLogicConfig.disableAnonymization) {
      NoOpAnonymizer()
    } else {
      // A missing anonymizationSalt is replaced by an empty string, so DefaultAnonymizer always
      // gets a non-null salt.
      DefaultAnonymizer(metadataStorage, salt = config.anonymizationSalt ?: "")
    }
  }
  // The explicit MetadataStorage<*> type lets the validator accept storage of any type argument.
  reportValidator { metadataStorage: MetadataStorage<*> ->
    DefaultReportValidator(metadataStorage)
  }
  reportDispatcher { config, messageBus, remoteConfig, httpClient, jsonSerializer, eventLogFileStorage, loggerFactory, anonymizer, validator ->
    val eventQueue: EventQueue<LogEvent> = if (businessLogicConfig.usePersistentQueue) {
      PersistentQueue(
        messageBus = messageBus,
        fileStorage = eventLogFileStorage,
        jsonSerializer = jsonSerializer,
        loggerFactory = loggerFactory,
        defaultDelay = businessLogicConfig.dispatcherDefaultDelay,
        eventClass = LogEvent::class,
        buildType = businessLogicConfig.persistentQueueBuildType,
        maxFileBytes = businessLogicConfig.persistentQueueMaxFileBytes,
        maxFileAge = businessLogicConfig.persistentQueueMaxFileAge,
      )
    } else {
      // The in-memory queue takes no file storage, only a batch size and the shared default delay.
      InMemoryChannelQueue(
        loggerFactory = loggerFactory,
        batchSize = businessLogicConfig.inMemoryBatchSize,
        defaultDelay = businessLogicConfig.dispatcherDefaultDelay
      )
    }
    // The dispatcher gets the anonymizer and validator built by the earlier factories along with
    // the chosen queue.
    SimpleReportDispatcher(
      messageBus = messageBus,
      config = config,
      remoteConfig = remoteConfig,
      jsonSerializer = jsonSerializer,
      httpClient = httpClient,
      fusLoggerFactory = loggerFactory,
      anonymizer = anonymizer,
      validator = validator,
      eventQueue = eventQueue,
      systemLogGroupId = businessLogicConfig.systemLogGroupId,
      initialDelay = businessLogicConfig.dispatcherInitialDelay,
      eventBufferSize = businessLogicConfig.eventBufferSize,
      escapeCharsInData = businessLogicConfig.escapeCharsInData,
      mergeIgnoredFields = businessLogicConfig.mergeIgnoredFields,
      extensionsProvider = businessLogicConfig.reportDispatcherExtensions,
    )
  }
}

/**
 * Unlike the default variant, init has no default value, so callers must always pass a
 * configuration block.
 */
fun FusClientComponents.Builder<LegacyReportEvent, ValidatedFusReport>.legacyBusinessLogic(
  init: LegacyBusinessLogicConfig.() -> Unit,
) {
  // check() runs on the fully applied config before any factory is registered, so it sees the
  // final values.
  val businessLogicConfig = LegacyBusinessLogicConfig().apply(init).also { it.check() }
  remoteConfig { config, messageBus, loggerFactory, httpClient, jsonSerializer, _ ->
    DefaultRemoteConfig(
      config = config,
      messageBus = messageBus,
      loggerFactory = loggerFactory,
      jsonSerializer = jsonSerializer,
      httpClient = httpClient,
    )
  }
  metadataStorage { config, messageBus, loggerFactory, remoteConfig, httpClient, fileStorage, jsonSerializer, bundledFileStorage ->
    DefaultMetadataStorage(
      config = config,
      messageBus = messageBus,
      loggerFactory = loggerFactory,
      remoteConfig = remoteConfig,
      httpClient = httpClient,
      fileStorage = fileStorage,
      bundledFileStorage = bundledFileStorage,
      jsonSerializer = jsonSerializer,
      metadataUpdateDelay = businessLogicConfig.metadataUpdateDelay,
      buildParser = businessLogicConfig.buildParser,
      excludedFields = businessLogicConfig.excludedFields,
      utilRulesProducer = businessLogicConfig.utilRulesProducer,
      skipAnonymizationIds = businessLogicConfig.skipAnonymizationIds,
    )
  }
  // Both factory arguments are ignored; the legacy pipeline always gets a NoOpAnonymizer whatever
  // the config says.
  reportAnonymizer { _, _ ->
    NoOpAnonymizer()
  }
  // Same wiring as the default path but with LegacyReportValidator for lion3 reports.
  reportValidator { metadataStorage: MetadataStorage<*> ->
    LegacyReportValidator(metadataStorage)
  }
  // The anonymizer argument is dropped with an underscore because SimpleLegacyReportDispatcher
  // takes no anonymizer.
  reportDispatcher { config, messageBus, remoteConfig, httpClient, jsonSerializer, eventLogFileStorage, loggerFactory, _, validator ->
    val eventQueue: EventQueue<LegacyReportEvent> = if (businessLogicConfig.usePersistentQueue) {
      // eventClass is LegacyReportEvent here, matching this queue's lion3 type parameter.
      PersistentQueue(
        messageBus = messageBus,
        fileStorage = eventLogFileStorage,
        jsonSerializer = jsonSerializer,
        loggerFactory = loggerFactory,
        defaultDelay = businessLogicConfig.dispatcherDefaultDelay,
        eventClass = LegacyReportEvent::class,
        buildType = businessLogicConfig.persistentQueueBuildType,
        maxFileBytes = businessLogicConfig.persistentQueueMaxFileBytes,
        maxFileAge = businessLogicConfig.persistentQueueMaxFileAge,
      )
    } else {
      InMemoryChannelQueue(
        loggerFactory = loggerFactory,
        batchSize = businessLogicConfig.inMemoryBatchSize,
        defaultDelay = businessLogicConfig.dispatcherDefaultDelay
      )
    }
    // Only the legacy dispatcher receives device and internal from the config; the rest of its
    // arguments mirror SimpleReportDispatcher.
    SimpleLegacyReportDispatcher(
      messageBus = messageBus,
      config = config,
      remoteConfig = remoteConfig,
      jsonSerializer = jsonSerializer,
      httpClient = httpClient,
      fusLoggerFactory = loggerFactory,
      validator = validator,
      eventQueue = eventQueue,
      device = businessLogicConfig.device,
      internal = businessLogicConfig.internal,
      systemLogGroupId = businessLogicConfig.systemLogGroupId,
      initialDelay = businessLogicConfig.dispatcherInitialDelay,
      eventBufferSize = businessLogicConfig.eventBufferSize,
      escapeCharsInData = businessLogicConfig.escapeCharsInData,
      mergeIgnoredFields = businessLogicConfig.mergeIgnoredFields,
      extensionsProvider = businessLogicConfig.reportDispatcherExtensions,
    )
  }
}
