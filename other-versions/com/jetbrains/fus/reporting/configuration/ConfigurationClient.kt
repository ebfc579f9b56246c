package com.jetbrains.fus.reporting.configuration

import com.jetbrains.fus.reporting.model.config.v4.ConfigurationReleaseFilter
import com.jetbrains.fus.reporting.model.config.v4.ConfigurationVersion

/**
 * Used for reading configuration file from local or remote source.
 */
interface ConfigurationClient {

  /**
   * Gets configuration URL to read configuration from.
   */
  val configurationUrl: String?
    get() = null

  /**
   * Gets tracked product code to read configuration for.
   */
  val productCode: String

  /**
   * Gets specific configuration version for required product version.
   */
  val configurationVersion: ConfigurationVersion?

  /**
   * Gets if configuration can be obtained.
   */
  fun isConfigurationReachable(): Boolean = configurationVersion != null

  /**
   * Gets if sending can be performed (at least one release filter should exist).
   */
  fun isSendEnabled(): Boolean = isConfigurationReachable() && provideReleaseFilters().isNotEmpty()

  /**
   * Provides internal options related to product stats configuration and sending logic.
   */
  fun provideOptions(): Map<String, String> = this.configurationVersion?.options ?: mapOf()

  /**
   * Provides endpoint value from configuration with specified name.
   * If not found, null will be returned.
   *
   * @usage
   *   recorder?.provideEndpointValue("baseApiEndpoint")
   *   recorder?.provideEndpointValue("authApiUrl")
   *   recorder?.provideEndpointValue("tokenUrl")
   */
  fun provideEndpointValue(endpointName: String): String? = this.configurationVersion?.provideEndpointValue(endpointName)

  /**
   * Provides send endpoint value from configuration which may be used for send request.
   * If not found, null will be returned.
   *
   * @usage
   *   recorder?.provideSendEndpoint()
   */
  fun provideSendEndpoint(): String? = this.configurationVersion?.provideSendEndpoint()

  /**
   * Provides dictionary endpoint value from configuration which may be used for dictionary synchronization.
   * If not found, null will be returned.
   *
   * @usage
   *   recorder?.provideDictionaryEndpoint()
   */
  fun provideDictionaryEndpoint(): String? = this.configurationVersion?.provideDictionaryEndpoint()

  /**
   * Provides metadata endpoint value from configuration which may be used for validation purposes.
   * If not found, null will be returned.
   *
   * @usage
   *   recorder?.provideMetadataEndpoint()
   */
  fun provideMetadataEndpoint(): String? = this.configurationVersion?.provideMetadataEndpoint()

  /**
   * Provides metadata product value from configuration which may be used for proxy endpoint extension using validation purposes.
   * If not found, null will be returned.
   *
   * @usage
   *   recorder?.provideMetadataProductUrl()
   */
  fun provideMetadataProductUrl(): String? = this.configurationVersion?.provideMetadataProductUrl(productCode)

  /**
   * Provides metadata product value for the given metadata version from configuration which may be used
   * for proxy endpoint extension using validation purposes.
   * If not found, null will be returned.
   *
   * @usage
   *   recorder?.provideMetadataProductUrl(metadataVersion)
   */
  fun provideMetadataProductUrl(metadataVersion: Int): String? = this.configurationVersion?.provideMetadataProductUrl(productCode, metadataVersion)

  /**
   * Provides filtered release filters for current product and its version.
   */
  fun provideReleaseFilters(): List<ConfigurationReleaseFilter> = this.configurationVersion?.releaseFilters?.filter { filter ->
    filter.isValid()
  } ?: listOf()

  /**
   * Provides filtered release filters for current product and its version, recording and sending criteria.
   *
   * Allows to check recording/sending criteria prior events recording/sending.
   *
   * @param releaseType release type to filter the release filters by.
   */
  fun provideReleaseFilters(releaseType: String?): List<ConfigurationReleaseFilter> = this.provideReleaseFilters().filter { filter ->
    filter.releaseType == releaseType
  }

}
