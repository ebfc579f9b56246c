package com.jetbrains.fus.reporting.defaults.dispatcher

/**
 * Data class to store event count and period for algorithm of sending threshold
 *
 * @property count number of events counted in the current period.
 * @property lastPeriod the period the counter was last reset for.
 */
internal data class EventDescriptor(var count: Int = 1, var lastPeriod: Long) {
  /**
   * Only for events within lastPeriod.
   */
  fun incrementCounter() {
    count++
  }

  /**
   * The count restarts at 1, not 0, because the event that opened the new period is counted.
   */
  fun resetCounter(period: Long) {
    count = 1
    lastPeriod = period
  }
}
