/*
 * Holds a rate-check outcome and whether that outcome should be reported.
 */
package com.jetbrains.fus.reporting.defaults.dispatcher

data class EventsRateResult(val type: EventsRateResultType, val report: Boolean)
