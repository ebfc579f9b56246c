/*
 * Serializable form of the version borders, read from v4 configuration JSON.
 */
package com.jetbrains.fus.reporting.serialization.serializable.config.v4

import com.jetbrains.fus.reporting.model.config.v4.ConfigurationMajorBuildVersionBorders
import kotlinx.serialization.Serializable

@Serializable
data class ConfigurationMajorBuildVersionBordersSerializable(val from: String? = null, val to: String? = null) {
  /**
   * A missing border stays null, leaving that side open.
   */
  fun unwrap() = ConfigurationMajorBuildVersionBorders(from, to)
}
