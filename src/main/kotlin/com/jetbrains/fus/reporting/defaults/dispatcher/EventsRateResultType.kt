/*
 * Enumerates four rate-check outcomes: accepted, group alert, denied in total, denied per group.
 */
package com.jetbrains.fus.reporting.defaults.dispatcher

enum class EventsRateResultType {
  ACCEPTED,
  ALERT_GROUP,
  DENIED_TOTAL,
  DENIED_GROUP
}
