/*
 * Serves configuration from a single reader. The first request reads the whole reader,
 * deserializes it as a v4 configuration and keeps the result. Every later request picks the entry
 * for productVersion from that cached copy.
 */
package com.jetbrains.fus.reporting.connection.config

import com.jetbrains.fus.reporting.model.config.v4.Configuration
import com.jetbrains.fus.reporting.model.config.v4.ConfigurationVersions
import com.jetbrains.fus.reporting.serialization.FusKotlinSerializer
import java.io.Reader

/**
 * Implements [ConfigurationClient] based on local configuration file.
 */
class LocalConfigurationClient(
    private val reader: Reader,
    private val productCode: String,
    private val productVersion: String
) : ConfigurationClient {
    private var cachedConfiguration: Configuration? = null

    override fun provideConfigurationVersions(): ConfigurationVersions? {
        return loadConfiguration()
    }

    override fun provideProductCode(): String {
        return productCode
    }

    private var isRead = false

    /**
     * Loads configuration to client
     */
    private fun loadConfiguration(): ConfigurationVersions? {
        try {
            // isRead stops a second read after a failed parse, because by then the reader is used
            // up. After such a failure the cache stays null, so later calls return null.
            if (cachedConfiguration == null && !isRead) {
                isRead = true
                cachedConfiguration = FusKotlinSerializer().deserializeConfigurationV4(reader.readText())
            }
            return cachedConfiguration?.findProductVersion(productVersion)
        } catch (ex: Exception) {
            // Errors from reading, parsing or the version lookup are printed to standard output
            // and become a null result instead of propagating.
            println("Exception: ${ex.message}. Stack trace: ${ex.stackTraceToString()}.");
            return null
        }
    }
}
