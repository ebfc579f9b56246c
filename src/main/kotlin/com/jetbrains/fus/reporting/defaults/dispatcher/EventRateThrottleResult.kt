/*
 * The outcome of one rate window check: accept, or deny with or without a report.
 */
package com.jetbrains.fus.reporting.defaults.dispatcher

enum class EventRateThrottleResult {
  ACCEPT,
  DENY_AND_REPORT,
  DENY
}
