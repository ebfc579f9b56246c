/*
 * Converts a ValidatedFusReport to and from a kotlinx-serializable form, copying scalar fields
 * unchanged and converting each record through its own wrap or unwrap.
 */
package com.jetbrains.fus.reporting.serialization.serializable.lion3

import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport
import kotlinx.serialization.Serializable

@Serializable
internal data class ValidatedFusReportSerializable(
  val product: String,
  val device: String,
  val recorder: String,
  val internal: Boolean? = false,
  val records: List<ValidatedFusRecordSerializable>,
) {

  fun unwrap(): ValidatedFusReport = ValidatedFusReport(
    product = product,
    device = device,
    recorder = recorder,
    internal = internal,
    records = records.map { it.unwrap() },
  )
}

internal fun ValidatedFusReport.wrap() =
  ValidatedFusReportSerializable(product, device, recorder, internal, records.map { it.wrap() })
