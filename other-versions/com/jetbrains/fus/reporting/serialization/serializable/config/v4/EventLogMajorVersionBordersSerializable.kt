/*
 * Holds an optional lower and upper version bound read from serialized config, and turns them into
 * the model type through unwrap.
 */
package com.jetbrains.fus.reporting.serialization.serializable.config.v4

import com.jetbrains.fus.reporting.model.config.v4.EventLogMajorVersionBorders
import kotlinx.serialization.Serializable

@Deprecated(
  "Rename to ConfigurationMajorBuildVersionBordersSerializable",
  replaceWith = ReplaceWith("ConfigurationMajorBuildVersionBordersSerializable")
)
@Serializable
data class EventLogMajorVersionBordersSerializable(
  val from: String? = null,
  val to: String? = null,
) {
  /**
   * Both bounds are copied as they are, so a missing from or to stays null in the model.
   */
  @Suppress("DEPRECATION")
  fun unwrap() = EventLogMajorVersionBorders(from = from, to = to)
}
