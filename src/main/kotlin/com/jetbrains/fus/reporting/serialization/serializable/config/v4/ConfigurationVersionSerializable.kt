/*
 * Holds the kotlinx-serializable form of a v4 configuration version and turns it into the model
 * ConfigurationVersion through unwrap, which converts nested borders and release filters and
 * passes the endpoint and option maps through as they are.
 */
package com.jetbrains.fus.reporting.serialization.serializable.config.v4

import com.jetbrains.fus.reporting.model.config.v4.ConfigurationVersion
import kotlinx.serialization.Serializable

@Serializable
data class ConfigurationVersionSerializable(
  val majorBuildVersionBorders: ConfigurationMajorBuildVersionBordersSerializable? = null,
  val releaseFilters: List<ConfigurationReleaseFilterSerializable>? = null,
  val endpoints: Map<String, String>? = null,
  val options: Map<String, String>? = null,
) {

  fun unwrap(): ConfigurationVersion {
    val majorBuildVersionBorders = this.majorBuildVersionBorders?.unwrap()
    // A missing list stays null rather than becoming empty.
    val releaseFilters = this.releaseFilters?.map(ConfigurationReleaseFilterSerializable::unwrap)
    return ConfigurationVersion(
      majorBuildVersionBorders,
      releaseFilters,
      endpoints,
      options
    )
  }
}
