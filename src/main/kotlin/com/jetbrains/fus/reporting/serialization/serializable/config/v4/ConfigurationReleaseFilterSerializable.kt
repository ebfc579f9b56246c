/*
 * Holds a release filter decoded by kotlinx.serialization; absent fields default to a null release
 * type and the full 0 to Int.MAX_VALUE range.
 */
package com.jetbrains.fus.reporting.serialization.serializable.config.v4

import com.jetbrains.fus.reporting.model.config.v4.ConfigurationReleaseFilter
import kotlinx.serialization.Serializable

@Serializable
data class ConfigurationReleaseFilterSerializable(val releaseType: String? = null,
                                                  val from: Int = 0,
                                                  val to: Int = Int.MAX_VALUE) {

  /**
   * Arguments are passed by position, so their order must match the model constructor's parameter
   * order.
   */
  fun unwrap(): ConfigurationReleaseFilter = ConfigurationReleaseFilter(releaseType, from, to)
}
