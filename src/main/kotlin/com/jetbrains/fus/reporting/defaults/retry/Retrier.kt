package com.jetbrains.fus.reporting.defaults.retry

import kotlin.time.Duration

/**
 * Gives the delay before the next try: the base delay after a success, doubled for each failure in a row since,
 * up to 64 times the base.
 */
class Retrier(private val base: Duration) {
  private var failures = 0

  data class Attempt(val delay: Duration)

  fun retry(): Attempt {
    /**
     * Example: with a base of 1 minute, failures 1 to 7 give 1, 2, 4, 8, 16, 32 and 64 minutes;
     * later ones stay at 64.
     */
    failures++
    return Attempt(base * (1 shl minOf(failures - 1, 6)))
  }

  fun reset(): Attempt {
    failures = 0
    return Attempt(base)
  }

  fun retryAndGetDelay(): Duration = retry().delay

  fun resetAndGetDelay(): Duration = reset().delay
}
