package com.jetbrains.fus.reporting.model.config.v4

/**
 * A v4 configuration file: the settings of one product, one entry per range of product versions.
 */
data class Configuration(val productCode: String?, val versions: List<ConfigurationVersion>?) {
  /**
   * The first entry whose build version borders hold the product version; an entry without borders holds every version.
   */
  fun findProductVersion(productVersion: String): ConfigurationVersion? =
    versions?.firstOrNull { it.majorBuildVersionBorders?.contains(productVersion) ?: true }
}
