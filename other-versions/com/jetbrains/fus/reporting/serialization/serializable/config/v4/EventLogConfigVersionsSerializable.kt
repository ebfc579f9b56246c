/*
 * Serializable form of event log configuration versions whose fields are all optional and default
 * to null; unwrap turns it into the model type.
 */
package com.jetbrains.fus.reporting.serialization.serializable.config.v4

import com.jetbrains.fus.reporting.model.config.v4.EventLogConfigVersions
import kotlinx.serialization.Serializable

@Deprecated("Rename to ConfigurationVersionsSerializable", ReplaceWith("ConfigurationVersionsSerializable"))
@Serializable
data class EventLogConfigVersionsSerializable(
  val majorBuildVersionBorders: EventLogMajorVersionBordersSerializable? = null,
  val endpoints: Map<String, String>? = null,
  val options: Map<String, String>? = null,
  val releaseFilters: List<EventLogConfigFilterConditionSerializable>? = null
) {
  /**
   * Null nested fields stay null instead of becoming empty; endpoints and options pass through
   * unconverted, and filters are unwrapped in list order.
   */
  fun unwrap(): EventLogConfigVersions = EventLogConfigVersions(
    majorBuildVersionBorders?.unwrap(),
    endpoints,
    options,
    releaseFilters?.map { it.unwrap() })
}
