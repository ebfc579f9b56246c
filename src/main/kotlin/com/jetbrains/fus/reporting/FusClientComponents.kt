/*
 * Groups the reporting client's components and builds them from providers in dependency order.
 * Builder.build creates the logger factory, HTTP client, storages and serializer first, then
 * remote config, metadata storage, anonymizer and validator, and last the dispatcher, which takes
 * most of the others. Every lateinit property must be set before build, or reading it throws
 * UninitializedPropertyAccessException; only the two optional storage providers may stay null.
 */
package com.jetbrains.fus.reporting

class FusClientComponents<E, R>(
  private val loggerFactory: FusLoggerFactory,
  private val fusHttpClient: FusHttpClient,
  private val fileStorage: FileStorage,
  private val bundledFileStorage: FileStorage?,
  private val eventLogFileStorage: FileStorage?,
  private val jsonSerializer: FusJsonSerializer,
  val remoteConfig: RemoteConfig,
  val metadataStorage: MetadataStorage<*>,
  private val reportAnonymizer: ReportAnonymizer<E>,
  private val reportValidator: ReportValidator<E>,
  val fusReportDispatcher: FusReportDispatcher<E, R>,
) {
  /**
   * Built once on first access; each component comes before every component it was built from, so
   * the dispatcher is first and the logger factory last.
   */
  val fusComponentList: List<FusComponent> by lazy {
    buildList<FusComponent> {
      add(fusReportDispatcher)
      add(reportValidator)
      add(reportAnonymizer)
      add(metadataStorage)
      add(remoteConfig)
      add(jsonSerializer)
      // The optional storages are skipped when null, so the list size varies.
      bundledFileStorage?.let { add(it) }
      eventLogFileStorage?.let { add(it) }
      add(fileStorage)
      add(fusHttpClient)
      add(loggerFactory)
    }.toList()
  }
  
  class Builder<E, R> {
    
    lateinit var config: FusClientConfig
    /**
     * Internal, so only code in this module can set it, yet build still needs it.
     */
    internal lateinit var messageBus: MessageBus
    lateinit var loggerFactoryProvider: FusLoggerFactoryProvider
    lateinit var fusHttpClientProvider: FusHttpClientProvider
    lateinit var fileStorageProvider: FileStorageProvider
    var bundledFileStorageProvider: FileStorageProvider? = null
    var eventLogFileStorageProvider: FileStorageProvider? = null
    lateinit var jsonSerializerProvider: FusJsonSerializerProvider
    lateinit var remoteConfigProvider: RemoteConfigProvider
    lateinit var metadataStorageProvider: MetadataStorageProvider
    lateinit var reportAnonymizerProvider: ReportAnonymizerProvider<E, R>
    lateinit var reportValidatorProvider: ReportValidatorProvider<E, R>
    lateinit var fusReportDispatcherProvider: FusReportDispatcherProvider<E, R>
    
    fun build(): FusClientComponents<E, R> {
      val loggerFactory = loggerFactoryProvider.provide()
      val fusHttpClient = fusHttpClientProvider.provide(config)
      val fileStorage = fileStorageProvider.provide()
      val bundledFileStorage = bundledFileStorageProvider?.provide()
      val jsonSerializer = jsonSerializerProvider.provide()
      val remoteConfig = remoteConfigProvider.provide(
        config, messageBus, loggerFactory, fusHttpClient, jsonSerializer, fileStorage
      )
      // Needs the remote config, so it must be created after it; the bundled storage may be null.
      val metadataStorage = metadataStorageProvider.provide(
        config, messageBus, loggerFactory, remoteConfig, fusHttpClient, fileStorage, jsonSerializer, bundledFileStorage
      )
      val reportAnonymizer = reportAnonymizerProvider.provide(config, metadataStorage)
      val reportValidator = reportValidatorProvider.provide(metadataStorage)
      // When no event log provider is set, the dispatcher writes to the main file storage instead.
      val eventLogFileStorage = eventLogFileStorageProvider?.provide() ?: fileStorage
      val fusReportDispatcher = fusReportDispatcherProvider.provide(
        config, messageBus, remoteConfig, fusHttpClient, jsonSerializer, eventLogFileStorage, loggerFactory, reportAnonymizer, reportValidator
      )
      // The event log storage counts as a separate component only when its own provider is set
      return FusClientComponents(
        loggerFactory, fusHttpClient, fileStorage, bundledFileStorage, eventLogFileStorage.takeIf { eventLogFileStorageProvider != null }, jsonSerializer, remoteConfig, metadataStorage, reportAnonymizer, reportValidator, fusReportDispatcher
      )
    }
  }

}
