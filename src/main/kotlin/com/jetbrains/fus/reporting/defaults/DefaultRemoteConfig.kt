/*
 * Delegates the ConfigurationClient calls to a client that is built from the product settings and
 * replaced on every update, which makes the configuration be read again. The endpoint getters
 * throw FusReportingException when the current configuration lacks that endpoint. scheduleUpdate
 * loops until its coroutine is cancelled, waiting the base delay after a reachable update and
 * backing off through Retrier after each failed one.
 */
package com.jetbrains.fus.reporting.defaults

import com.jetbrains.fus.reporting.FusClientConfig
import com.jetbrains.fus.reporting.FusHttpClient
import com.jetbrains.fus.reporting.FusJsonSerializer
import com.jetbrains.fus.reporting.FusLoggerFactory
import com.jetbrains.fus.reporting.Logger
import com.jetbrains.fus.reporting.MessageBus
import com.jetbrains.fus.reporting.RemoteConfig
import com.jetbrains.fus.reporting.connection.config.ConfigurationClient
import com.jetbrains.fus.reporting.connection.config.ConfigurationClientFactory
import com.jetbrains.fus.reporting.defaults.retry.Retrier
import com.jetbrains.fus.reporting.getLogger
import com.jetbrains.fus.reporting.model.config.v4.ConfigurationVersions
import com.jetbrains.fus.reporting.model.exceptions.FusReportingException
import com.jetbrains.fus.reporting.model.http.StatsConnectionSettings
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.delay

/**
 * The product's configuration from the configuration server of its region, or, when the system property
 * fus.config.url is set, from that URL.
 */
class DefaultRemoteConfig(
  private val config: FusClientConfig,
  messageBus: MessageBus,
  loggerFactory: FusLoggerFactory,
  jsonSerializer: FusJsonSerializer,
  httpClient: FusHttpClient,
) : RemoteConfig {
  private val log: Logger = loggerFactory.getLogger<DefaultRemoteConfig>()
  /**
   * The delay is 10 minutes after a success; consecutive failures give 10, 20, 40 and so on,
   * capped at 640 minutes from the seventh failure on.
   */
  private val retrier = Retrier(10.minutes)

  /**
   * Volatile, so a client swapped in by update is seen by the delegating calls on other threads.
   */
  @Volatile
  private var client: ConfigurationClient = createClient()

  override fun provideConfigurationVersions(): ConfigurationVersions? = client.provideConfigurationVersions()

  override fun provideProductCode(): String = client.provideProductCode()

  /**
   * Evaluated on each access, so after update it follows the newest client.
   */
  override val sendUrl: String
    get() = provideSendEndpoint() ?: throw FusReportingException("The configuration has no send endpoint")

  override val dictionaryUrl: String
    get() = provideDictionaryEndpoint() ?: throw FusReportingException("The configuration has no dictionary endpoint")

  override fun getMetadataUrl(): String =
    provideMetadataProductUrl() ?: throw FusReportingException("The configuration has no metadata endpoint")

  override fun update(): Boolean {
    // The new client is kept even when it turns out to be unreachable; isConfigurationReachable
    // comes from ConfigurationClient and checks this client.
    client = createClient()
    return isConfigurationReachable().also { log.info("Remote configuration ${if (it) "updated" else "is not reachable"}") }
  }

  override suspend fun scheduleUpdate() {
    // The first update waits a full base delay, because construction has already created a client.
    var nextUpdateDelay = retrier.resetAndGetDelay()
    while (true) {
      delay(nextUpdateDelay)
      // Only cancellation, thrown from delay, ends the loop normally; an exception thrown by
      // update also propagates out of it.
      nextUpdateDelay = if (update()) retrier.resetAndGetDelay() else retrier.retryAndGetDelay()
    }
  }

  /**
   * The system property is read on every call, so setting or clearing it takes effect at the next
   * update. When it is set, createTest gets that URL and no region code. The user agent has the
   * form productName/productVersion.
   */
  private fun createClient(): ConfigurationClient {
    val settings = StatsConnectionSettings("${config.productName}/${config.productVersion}")
    val configUrl = System.getProperty("fus.config.url")
      ?: return ConfigurationClientFactory.create(
        config.recorderCode, config.productCode, config.productVersion, config.isTest, settings, config.regionCode)
    return ConfigurationClientFactory.createTest(
      config.recorderCode, config.productCode, config.productVersion, config.isTest, settings, configUrl = configUrl)
  }
}
