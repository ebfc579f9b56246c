/*
 * One record of a lion3 report, holding its validated events.
 */
package com.jetbrains.fus.reporting.model.lion3

data class ValidatedFusRecord(val events: List<LogEvent>)
