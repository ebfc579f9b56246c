/*
 * Decoded form of a product configuration, which unwrap converts, with its nested versions, into
 * the model type.
 */
package com.jetbrains.fus.reporting.serialization.serializable.config.v4

import com.jetbrains.fus.reporting.model.config.v4.Configuration
import kotlinx.serialization.Serializable

@Serializable
data class ConfigurationSerializable(val productCode: String? = null,
                                     val versions: List<ConfigurationVersionSerializable>? = null) {

  fun unwrap(): Configuration {
    // A null versions list stays null rather than becoming empty, and each version is unwrapped in
    // list order.
    return Configuration(productCode = productCode,
                         versions = versions?.map { it.unwrap() })
  }
}
