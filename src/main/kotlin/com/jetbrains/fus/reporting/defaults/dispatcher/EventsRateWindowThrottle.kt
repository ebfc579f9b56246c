package com.jetbrains.fus.reporting.defaults.dispatcher

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Throttle that allows executing threshold actions in periodMs window.
 */
class EventsRateWindowThrottle(threshold: Int, private val periodMs: Long, startTime: Long) {
  /**
   * Volatile because setThreshold runs outside the mutex; a new value takes effect on the next
   * tryPass.
   */
  @Volatile
  private var threshold: Int = threshold

  private val mutex = Mutex()

  private var count: Int = 0
  /**
   * Periods are counted as now / periodMs, so windows are fixed and aligned to multiples of
   * periodMs rather than sliding from the first call.
   */
  private var lastPeriod = startTime / periodMs

  fun setThreshold(newThreshold: Int) {
    threshold = newThreshold
  }

  /**
   * Try to schedule an action.
   * @return ACCEPT if the action is allowed to be executed,
   *         DENY_AND_REPORT if the action is not allowed, but needs to be reported,
   *         DENY if the action is not allowed.
   */
  suspend fun tryPass(now: Long): EventRateThrottleResult = mutex.withLock {
    // The first call in a new period resets count to 1 and is accepted, so it counts toward the
    // threshold.
    val newPeriod = now / periodMs
    if (newPeriod != lastPeriod) {
      resetCounter(newPeriod)
      return@withLock EventRateThrottleResult.ACCEPT
    }

    return@withLock when {
      count < threshold -> {
        incrementCounter()
        EventRateThrottleResult.ACCEPT
      }
      // Exactly one call per period reaches this branch; pushing count past threshold makes later
      // calls fall into DENY, so the denial is reported once.
      count == threshold -> {
        incrementCounter()
        EventRateThrottleResult.DENY_AND_REPORT
      }
      else -> EventRateThrottleResult.DENY
    }
  }

  private fun incrementCounter() {
    count++
  }

  private fun resetCounter(newPeriod: Long) {
    count = 1
    lastPeriod = newPeriod
  }
}
