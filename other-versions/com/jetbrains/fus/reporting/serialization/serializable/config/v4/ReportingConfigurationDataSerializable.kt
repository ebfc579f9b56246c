/*
 * Mirrors the v4 reporting configuration model in kotlinx-serializable data classes so it can be
 * encoded and decoded without annotating the model itself. Each level has an unwrap() that builds
 * the model type and a wrap() extension that builds the mirror, and both recurse through versions,
 * version borders and release filters. A null list or map on either side stays null rather than
 * turning into an empty one.
 */
package com.jetbrains.fus.reporting.serialization.serializable.config.v4

import com.jetbrains.fus.reporting.model.config.v4.ReportingConfigurationData
import com.jetbrains.fus.reporting.model.config.v4.ReportingConfigurationDataFilterCondition
import com.jetbrains.fus.reporting.model.config.v4.ReportingConfigurationDataMajorVersionBorders
import com.jetbrains.fus.reporting.model.config.v4.ReportingConfigurationDataVersions
import kotlinx.serialization.Serializable

@Serializable
internal data class ReportingConfigurationDataSerializable(
  val productCode: String? = null,
  val versions: List<ReportingConfigurationDataVersionsSerializable>? = null,
) {
  fun unwrap() = ReportingConfigurationData(productCode, versions?.map { it.unwrap() })
}

/**
 * Only this top-level wrap is internal, so the serializer can call it; the nested wraps are
 * private and are reached only through it.
 */
internal fun ReportingConfigurationData.wrap() = ReportingConfigurationDataSerializable(
  productCode,
  versions?.map { it.wrap() },
)

/**
 * When their keys are absent from the input, options and releaseFilters default to empty
 * collections, while the other fields default to null; an explicit null in the input still comes
 * through as null.
 */
@Serializable
internal data class ReportingConfigurationDataVersionsSerializable(
  val majorBuildVersionBorders: ReportingConfigurationDataMajorVersionBordersSerializable? = null,
  val endpoints: Map<String, String>? = null,
  val options: Map<String, String?>? = emptyMap(),
  val releaseFilters: List<ReportingConfigurationDataFilterConditionSerializable>? = emptyList(),
) {
  // The endpoints and options maps are handed to the model as they are, and only the nested
  // objects are converted.
  fun unwrap() = ReportingConfigurationDataVersions(majorBuildVersionBorders?.unwrap(), endpoints, options, releaseFilters?.map { it.unwrap() })
}

private fun ReportingConfigurationDataVersions.wrap() = ReportingConfigurationDataVersionsSerializable(
  majorBuildVersionBorders?.wrap(),
  endpoints,
  options,
  releaseFilters?.map { it.wrap() },
)

@Serializable
internal data class ReportingConfigurationDataMajorVersionBordersSerializable(
  val from: String? = null,
  val to: String? = null,
) {
  fun unwrap() = ReportingConfigurationDataMajorVersionBorders(from, to)
}

private fun ReportingConfigurationDataMajorVersionBorders.wrap() = ReportingConfigurationDataMajorVersionBordersSerializable(
  from,
  to,
)

@Serializable
internal data class ReportingConfigurationDataFilterConditionSerializable(
  val releaseType: String? = null,
  val from: String? = null,
  val to: String? = null,
) {
  fun unwrap() = ReportingConfigurationDataFilterCondition(releaseType, from, to)
}

private fun ReportingConfigurationDataFilterCondition.wrap() = ReportingConfigurationDataFilterConditionSerializable(
  releaseType,
  from,
  to,
)
