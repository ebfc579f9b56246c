/*
 * Holds the serialized form of external event-log settings, with an optional product code and
 * version list, and converts it into the model type through unwrap.
 */
package com.jetbrains.fus.reporting.serialization.serializable.config.v4

import com.jetbrains.fus.reporting.model.config.v4.EventLogExternalSettings
import kotlinx.serialization.Serializable

@Deprecated("Rename to ConfigurationSerializable", ReplaceWith("ConfigurationSerializable"))
@Serializable
internal data class EventLogExternalSettingsSerializable(
  val productCode: String? = null,
  val versions: List<EventLogConfigVersionsSerializable>? = null,
) {
  /**
   * Each version entry is unwrapped in list order, and a null versions list stays null rather than
   * becoming empty.
   */
  @Suppress("DEPRECATION")
  fun unwrap(): EventLogExternalSettings = EventLogExternalSettings(
    productCode = productCode,
    versions = versions?.map(EventLogConfigVersionsSerializable::unwrap)
  )
}
