package com.jetbrains.fus.reporting.connection.config

import com.jetbrains.fus.reporting.model.config.v4.ConfigurationReleaseFilter
import com.jetbrains.fus.reporting.model.config.v4.ConfigurationVersions

/**
 * Simple client to retrieve Configuration from one of sources: remote or local file.
 */
interface ConfigurationClient {
    /**
     * Returns configuration versions for the product version if available
     */
    fun provideConfigurationVersions(): ConfigurationVersions?

    /**
     * Returns product identifier
     */
    fun provideProductCode(): String

    /**
     * Checks whether configuration is ready to provide settings.
     */
    fun isConfigurationReachable(): Boolean {
        // Reachable only when a configuration entry matched this product version; load or parse
        // failures also end as null here.
        return this.provideConfigurationVersions() != null
    }

    /**
     * Checks whether sending enabled via settings
     */
    fun isSendEnabled(): Boolean {
        // Sending needs at least one valid release filter, so a configuration without valid
        // filters counts as disabled.
        return isConfigurationReachable() && provideReleaseFilters().isNotEmpty()
    }

    /**
     * Returns map of shared settings by keys.
     */
    fun provideOptions(): Map<String, String> {
        val settings = provideConfigurationVersions()
        // A missing configuration gives an empty map rather than null.
        return settings?.options ?: emptyMap()
    }

    /**
     * Returns custom endpoint urls if configured
     */
    fun provideEndpointValue(endpointName: String): String? {
        return provideConfigurationVersions()?.provideEndpointValue(endpointName)
    }

    /**
     * Returns url of endpoint used to send data
     */
    fun provideSendEndpoint(): String? {
        return provideConfigurationVersions()?.provideSendEndpoint()
    }

    /**
     * Returns url of endpoint used to send dictionary data
     */
    fun provideDictionaryEndpoint(): String? {
        return provideConfigurationVersions()?.provideDictionaryEndpoint()
    }

    /**
     * Returns url of endpoint used to send meta data
     */
    fun provideMetadataEndpoint(): String? {
        return provideConfigurationVersions()?.provideMetadataEndpoint()
    }

    /**
     * Returns product-specific url for retrieving metadata if available
     */
    fun provideMetadataProductUrl(): String? {
        return provideConfigurationVersions()?.provideMetadataProductUrl(provideProductCode())
    }

    /**
     * Returns product-specific url for retrieving metadata if available
     * @param metadataVersion version of metadata to uniquely identify it
     */
    fun provideMetadataProductUrl(metadataVersion: Int): String? {
        return provideConfigurationVersions()?.provideMetadataProductUrl(provideProductCode(), metadataVersion)
    }

    /**
     * Returns available valid release filters.
     */
    fun provideReleaseFilters(): List<ConfigurationReleaseFilter> {
        // Invalid filters are dropped here, so every filter-based check sees only entries whose
        // isValid() is true; no configuration gives an empty list.
        return this.provideConfigurationVersions()?.releaseFilters?.filter { it.isValid() } ?: emptyList()
    }

    /**
     * Returns available release filters for specific type.
     */
    fun provideReleaseFilters(releaseType: String?): List<ConfigurationReleaseFilter> {
        // Exact match: a null releaseType matches only filters whose releaseType is also null.
        return provideReleaseFilters().filter { it.releaseType == releaseType }
    }
}
