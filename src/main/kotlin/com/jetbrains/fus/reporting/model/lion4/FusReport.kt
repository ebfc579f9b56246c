/*
 * A lion4 report is nothing but its list of events.
 */
package com.jetbrains.fus.reporting.model.lion4

data class FusReport(val events: List<LogEvent>)
