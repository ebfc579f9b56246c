package com.jetbrains.fus.reporting

/**
 * A builder-style holder for all client components needed by FUS.
 *
 * All components are meant to be created via this object, so that each of them is initialized exactly once.
 *
 * Components may have dependencies on each other, so order of their initialization matters.
 * This dependency hierarchy is declared via a builder pattern.
 *
 * Components are initialized by simply calling [build] without wiring or boilerplate.
 *
 * When creating a new component with some dependency, one should declare its builder following
 * the next example:
 * ```
 * interface MyComponent {
 *   private val dep1: SomeInterface
 *   private val dep2: AnotherInterface
 * }
 * ```
 * 1. All dependencies should be declared as read-only fields.
 * 2. If a dependency is optional, then it should also be nullable.
 * 3. Nullable dependencies should have their providers nullable in [Builder],
 *    having `var` modifier but not having `lateinit`.
 * 4. Non-nullable dependencies must have `lateinit` provider fields.
 * 5. Dependencies must be instantiated with their respective providers.
 */
class FusClientComponents(private val loggerFactory: FusLoggerFactory,
                          private val fusHttpClient: FusHttpClient,
                          private val fileStorage: FileStorage,
                          private val bundledFileStorage: FileStorage?,
                          private val jsonSerializer: FusJsonSerializer,
                          private val remoteConfig: RemoteConfig,
                          val metadataStorage: MetadataStorage<*>,
                          val reportAnonymizer: ReportAnonymizer,
                          val reportValidator: ReportValidator,
                          val fusReportDispatcher: FusReportDispatcher) {

  class Builder {
    internal lateinit var messageBus: MessageBus
    lateinit var config: FusClientConfig
    lateinit var loggerFactoryProvider: FusLoggerFactoryProvider
    lateinit var fusHttpClientProvider: FusHttpClientProvider
    lateinit var fileStorageProvider: FileStorageProvider
    lateinit var jsonSerializerProvider: FusJsonSerializerProvider
    lateinit var remoteConfigProvider: RemoteConfigProvider
    lateinit var metadataStorageProvider: MetadataStorageProvider
    lateinit var reportAnonymizerProvider: ReportAnonymizerProvider
    lateinit var reportValidatorProvider: ReportValidatorProvider
    lateinit var fusReportDispatcherProvider: FusReportDispatcherProvider
    var bundledFileStorageProvider: FileStorageProvider? = null

    /**
     * Each provider call receives only components created on lines above it, so moving a step
     * earlier than its inputs will not compile. Reading any lateinit provider, config or
     * messageBus that was never set throws UninitializedPropertyAccessException, so every non-null
     * field must be assigned before build.
     */
    fun build(): FusClientComponents {
      val loggerFactory: FusLoggerFactory = loggerFactoryProvider.provide()
      val fusHttpClient: FusHttpClient = fusHttpClientProvider.provide(config)
      val fileStorage: FileStorage = fileStorageProvider.provide()
      // Stays null when no bundled provider is set; metadata storage and the component list must
      // both accept that null.
      val bundledFileStorage = bundledFileStorageProvider?.provide()
      val jsonSerializer = jsonSerializerProvider.provide()
      // Remote config needs the HTTP client, serializer and file storage, so those three are
      // created first.
      val remoteConfig = remoteConfigProvider.provide(config, fusHttpClient, jsonSerializer, fileStorage)
      // Metadata storage takes the most inputs, including remote config and the optional bundled
      // storage; anonymizer and validator come after it because they depend on it.
      val metadataStorage = metadataStorageProvider.provide(config, messageBus, loggerFactory, remoteConfig,
                                                            fusHttpClient, fileStorage, jsonSerializer, bundledFileStorage)
      val reportAnonymizer = reportAnonymizerProvider.provide(config, metadataStorage)
      val reportValidator = reportValidatorProvider.provide(metadataStorage)
      val fusReportDispatcher = fusReportDispatcherProvider.provide(config, remoteConfig, fusHttpClient, jsonSerializer, fileStorage)
      return FusClientComponents(loggerFactory, fusHttpClient, fileStorage, bundledFileStorage, jsonSerializer, remoteConfig,
                                 metadataStorage, reportAnonymizer, reportValidator, fusReportDispatcher)
    }
  }

  /**
   * All components, each one listed before the components it depends on.
   */
  val fusComponentList by lazy {
    // Components are added in the reverse of the order build creates them, so a component appears
    // ahead of the ones it was given. For example, the dispatcher is first and the logger factory,
    // created first, is last.
    val components = mutableListOf<FusComponent>()
    components.add(fusReportDispatcher)
    components.add(reportValidator)
    components.add(reportAnonymizer)
    components.add(metadataStorage)
    components.add(remoteConfig)
    components.add(jsonSerializer)
    // The optional bundled storage is simply left out when absent, so the list has nine entries
    // instead of ten.
    if (bundledFileStorage != null) {
      components.add(bundledFileStorage)
    }
    components.add(fileStorage)
    components.add(fusHttpClient)
    components.add(loggerFactory)

    // Returns a read-only copy; the lazy delegate computes it once on first access.
    components.toList()
  }
}
