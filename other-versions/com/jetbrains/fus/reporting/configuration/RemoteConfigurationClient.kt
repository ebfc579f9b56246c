package com.jetbrains.fus.reporting.configuration

import com.jetbrains.fus.reporting.connection.StatsHttpClient
import com.jetbrains.fus.reporting.connection.StatsHttpResponse
import com.jetbrains.fus.reporting.connection.StatsRequestBuilder
import com.jetbrains.fus.reporting.connection.StatsResponseProcessor
import com.jetbrains.fus.reporting.model.config.v4.ConfigurationVersion
import com.jetbrains.fus.reporting.model.exceptions.StatsResponseException
import com.jetbrains.fus.reporting.model.http.StatsConnectionSettings
import com.jetbrains.fus.reporting.serialization.FusKotlinSerializer

import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.nio.charset.StandardCharsets

/**
 * Used to read configuration from remote URL.
 *
 * @param configurationUrl - URL to read configuration from.
 * @param productCode - tracked product code to read configuration for.
 * @param productVersion - tracked product version to read configuration for.
 * @param connectionSettings - HTTP connection settings.
 * @param cacheTimeoutMs - configuration caching timeout.
 */
class RemoteConfigurationClient(
  override val configurationUrl: String,
  override val productCode: String,
  private val productVersion: String,
  connectionSettings: StatsConnectionSettings,
  cacheTimeoutMs: Long,
) : ConfigurationClient {

  private val httpClient: HttpClient = StatsHttpClient.newClient(connectionSettings = connectionSettings, url = configurationUrl)
  private val httpRequest: HttpRequest = StatsRequestBuilder.newGetRequest(connectionSettings = connectionSettings, url = configurationUrl)

  private val cachedData = StatisticsCachingSupplier({ loadConfiguration() }, cacheTimeoutMs)

  /**
   * Each read goes through the caching supplier, so the configuration is fetched again once the
   * cache timeout has passed.
   */
  override val configurationVersion: ConfigurationVersion?
    get() = cachedData.get()

  private fun loadConfiguration(): ConfigurationVersion? {
    try {
      val responseProcessor: StatsResponseProcessor<ConfigurationVersion> = object : StatsResponseProcessor<ConfigurationVersion>() {

        override fun onSucceed(response: StatsHttpResponse): ConfigurationVersion? {
          try {
            // A missing body gives null; the inner return leaves onSucceed directly with the
            // matched product version.
            return response.read()?.bufferedReader(StandardCharsets.UTF_8)
              ?.use { reader -> reader.readText() }
              ?.let { text ->
                return FusKotlinSerializer().deserializeConfigurationV4(text).findProductVersion(productVersion)
              }
          } catch (e: Exception) {
            // Read and parse failures are wrapped here, then turned into a null result by the
            // outer catch.
            throw StatsResponseException(e)
          }
        }

      }

      return StatsHttpClient(httpClient).send(responseProcessor, httpRequest).result
    } catch (e: Exception) {
      // Any request or processing failure yields null, so the configuration counts as unreachable.
      println("Exception: ${e.message}. Stack trace: ${e.stackTraceToString()}.")
      return null
    }
  }

}
