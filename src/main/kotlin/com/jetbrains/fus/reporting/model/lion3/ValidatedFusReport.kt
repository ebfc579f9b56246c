/*
 * A lion3 report; the internal flag may be absent.
 */
package com.jetbrains.fus.reporting.model.lion3

data class ValidatedFusReport(
  val product: String,
  val device: String,
  val recorder: String,
  val internal: Boolean?,
  val records: List<ValidatedFusRecord>
)
