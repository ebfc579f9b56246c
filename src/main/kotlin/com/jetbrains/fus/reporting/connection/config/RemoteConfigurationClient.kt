/*
 * Fetches the configuration over HTTP from a URL built from region, recorder and product code. It
 * deserializes the response and keeps only the entry for productVersion. Loads go through a
 * StatisticsCachingSupplier, which is given the loader and cacheTimeoutMs. Any failure ends as
 * null rather than an exception.
 */
package com.jetbrains.fus.reporting.connection.config

import com.jetbrains.fus.reporting.configuration.StatisticsCachingSupplier
import com.jetbrains.fus.reporting.connection.http.StatsHttpRequests
import com.jetbrains.fus.reporting.connection.http.StatsHttpResponse
import com.jetbrains.fus.reporting.connection.http.StatsResponseProcessor
import com.jetbrains.fus.reporting.model.config.v4.ConfigurationVersions
import com.jetbrains.fus.reporting.model.exceptions.StatsResponseException
import com.jetbrains.fus.reporting.model.http.StatsConnectionSettings
import com.jetbrains.fus.reporting.serialization.FusKotlinSerializer
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

/**
 * Implements [ConfigurationClient] based on remote configuration file.
 */
open class RemoteConfigurationClient(
    private val recorderId: String,
    private val productCode: String,
    private val productVersion: String,
    private val isTestConfig: Boolean,
    private val connectionSettings: StatsConnectionSettings,
    private val regionCode: RegionCode = RegionCode.ALL,
    cacheTimeoutMs: Long
) : ConfigurationClient {

    private val cachedData =
        StatisticsCachingSupplier({ loadConfiguration() }, cacheTimeoutMs)

    /**
     * Every default method in ConfigurationClient (endpoints, options, release filters) reaches
     * the data through here, so each of those calls consults the cached supplier.
     */
    override fun provideConfigurationVersions(): ConfigurationVersions? {
        return cachedData.get();
    }

    override fun provideProductCode(): String {
        return productCode
    }

    /**
     * Loads configuration to client
     */
    private fun loadConfiguration(): ConfigurationVersions? {
        try {
            val postProcessor = object : StatsResponseProcessor<ConfigurationVersions> {
                override fun onSucceed(response: StatsHttpResponse): ConfigurationVersions? {
                    try {
                        // A response with no body yields null. Otherwise the body is decoded as
                        // UTF-8, closed by use once read, and parsed.
                        response.read()?.let {
                            return InputStreamReader(it, StandardCharsets.UTF_8)
                                .buffered()
                                .use { readerBuffer -> readerBuffer.readText() }
                                .let { text -> FusKotlinSerializer().deserializeConfigurationV4(text) }
                                .findProductVersion(productVersion)
                        }
                        return null
                    } catch (ex: Exception) {
                        // Read, parse and lookup errors are wrapped as StatsResponseException; the
                        // outer catch below then turns them into null.
                        throw StatsResponseException(ex)
                    }
                }
            }
            // The URL comes from the open provideConfigUrl, so a subclass can redirect the request
            // while keeping this loading and parsing.
            return StatsHttpRequests.request(provideConfigUrl(), this.connectionSettings)
                .send(postProcessor)
                .getResult();
        } catch (ex: Exception) {
            println("Exception: ${ex.message}. Stack trace: ${ex.stackTraceToString()}.")
            return null
        }

    }

    /**
     * Provides url to grab configuration
     */
    open fun provideConfigUrl(): String {
        // Example: with isTestConfig true, recorder R1 and product P1, the template is filled with
        // "test/R1" and "P1", giving a path ending v4/test/R1/P1.json.
        if (isTestConfig) {
            return String.format(regionCode.eventLogSettingsURLTemplate, "test/$recorderId", productCode)
        } else {
            return String.format(regionCode.eventLogSettingsURLTemplate, recorderId, productCode)
        }
    }
}
