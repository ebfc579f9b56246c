/*
 * Declares one provider interface per client component, and its parameters list the components
 * that component is built from. The remote config takes the HTTP client, JSON serializer and file
 * storage. The metadata storage also takes the remote config and an optional bundled storage. The
 * anonymizer and validator take the metadata storage, and the dispatcher takes all of these. The
 * extension functions let a fusClient init block set each provider by name.
 */
package com.jetbrains.fus.reporting

/*
 * The providers that FusClientComponents.Builder holds, each called once by Builder.build() with the components
 * built before it, and the builder functions that set them.
 */

fun interface FusLoggerFactoryProvider {
  fun provide(): FusLoggerFactory
}

fun interface FusHttpClientProvider {
  fun provide(config: FusClientConfig): FusHttpClient
}

fun interface FileStorageProvider {
  fun provide(): FileStorage
}

fun interface FusJsonSerializerProvider {
  fun provide(): FusJsonSerializer
}

fun interface RemoteConfigProvider {
  fun provide(
    config: FusClientConfig,
    messageBus: MessageBus,
    loggerFactory: FusLoggerFactory,
    httpClient: FusHttpClient,
    jsonSerializer: FusJsonSerializer,
    fileStorage: FileStorage,
  ): RemoteConfig
}

fun interface MetadataStorageProvider {
  fun provide(
    config: FusClientConfig,
    messageBus: MessageBus,
    loggerFactory: FusLoggerFactory,
    remoteConfig: RemoteConfig,
    httpClient: FusHttpClient,
    fileStorage: FileStorage,
    jsonSerializer: FusJsonSerializer,
    bundledFileStorage: FileStorage?,
  ): MetadataStorage<*>
}

fun interface ReportAnonymizerProvider<E, R> {
  fun provide(config: FusClientConfig, metadataStorage: MetadataStorage<*>): ReportAnonymizer<E>
}

fun interface ReportValidatorProvider<E, R> {
  fun provide(metadataStorage: MetadataStorage<*>): ReportValidator<E>
}

fun interface FusReportDispatcherProvider<E, R> {
  fun provide(
    config: FusClientConfig,
    messageBus: MessageBus,
    remoteConfig: RemoteConfig,
    httpClient: FusHttpClient,
    jsonSerializer: FusJsonSerializer,
    eventLogFileStorage: FileStorage,
    loggerFactory: FusLoggerFactory,
    anonymizer: ReportAnonymizer<E>,
    validator: ReportValidator<E>,
  ): FusReportDispatcher<E, R>
}

/**
 * Each setter only assigns its field, so setting the same provider twice keeps the last one.
 */
fun FusClientComponents.Builder<*, *>.httpClient(provider: FusHttpClientProvider) {
  fusHttpClientProvider = provider
}

fun FusClientComponents.Builder<*, *>.fileStorage(provider: FileStorageProvider) {
  fileStorageProvider = provider
}

/**
 * This has the same provider type as fileStorage but is kept in its own field, so the two storages
 * can differ.
 */
fun FusClientComponents.Builder<*, *>.bundledFileStorage(provider: FileStorageProvider) {
  bundledFileStorageProvider = provider
}

fun FusClientComponents.Builder<*, *>.remoteConfig(provider: RemoteConfigProvider) {
  remoteConfigProvider = provider
}

fun FusClientComponents.Builder<*, *>.metadataStorage(provider: MetadataStorageProvider) {
  metadataStorageProvider = provider
}

/**
 * Typed on the builder's E and R, so the provider must match the event and report types the
 * builder was created with.
 */
fun <E, R> FusClientComponents.Builder<E, R>.reportAnonymizer(provider: ReportAnonymizerProvider<E, R>) {
  reportAnonymizerProvider = provider
}

fun <E, R> FusClientComponents.Builder<E, R>.reportValidator(provider: ReportValidatorProvider<E, R>) {
  reportValidatorProvider = provider
}

fun <E, R> FusClientComponents.Builder<E, R>.reportDispatcher(provider: FusReportDispatcherProvider<E, R>) {
  fusReportDispatcherProvider = provider
}

/**
 * apply runs init with the new builder as receiver, and build() then turns the collected providers
 * into the client.
 */
fun <E, R> fusClient(init: FusClient.Builder<E, R>.() -> Unit): FusClient<E, R> = FusClient.Builder<E, R>().apply(init).build()
