package com.jetbrains.fus.reporting.model.config.v4

typealias ConfigurationVersions = ConfigurationVersion

/**
 * Settings for a range of product versions: endpoints by name, options and release filters.
 */
data class ConfigurationVersion(
  val majorBuildVersionBorders: ConfigurationMajorBuildVersionBorders?,
  val releaseFilters: List<ConfigurationReleaseFilter>?,
  val endpoints: Map<String, String>?,
  val options: Map<String, String>?
) {
  /**
   * Null both when the endpoints map is missing and when it has no such name.
   */
  fun provideEndpointValue(endpointName: String): String? = endpoints?.get(endpointName)

  fun provideSendEndpoint(): String? = provideEndpointValue("send")

  fun provideDictionaryEndpoint(): String? = provideEndpointValue("dictionary")

  fun provideMetadataEndpoint(): String? = provideEndpointValue("metadata")

  /**
   * The events scheme of the product under the metadata endpoint: <metadata>/<productCode>/events-scheme.json.
   */
  fun provideMetadataProductUrl(productCode: String): String? =
    provideMetadataEndpoint()?.let { "${it.trimEnd('/')}/$productCode/events-scheme.json" }

  /**
   * Trailing slashes are trimmed first: endpoint "m/", product "P", version 3 give
   * "m/P/3/events-scheme.json" with no double slash.
   */
  fun provideMetadataProductUrl(productCode: String, metadataVersion: Int): String? =
    provideMetadataEndpoint()?.let { "${it.trimEnd('/')}/$productCode/$metadataVersion/events-scheme.json" }
}
