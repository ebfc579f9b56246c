/*
 * Gives FusReport a serializable form; wrap and unwrap convert the whole report by mapping each
 * event through its own wrap or unwrap, keeping list order.
 */
package com.jetbrains.fus.reporting.serialization.serializable.lion4

import com.jetbrains.fus.reporting.model.lion4.FusReport
import kotlinx.serialization.Serializable

@Serializable
data class FusReportSerializable(val events: List<LogEventSerializable>) {
  fun unwrap() = FusReport(events.map(LogEventSerializable::unwrap))
}

internal fun FusReport.wrap() = FusReportSerializable(events.map { it.wrap() })
