@file:JvmName("SendResultKt")

package com.jetbrains.fus.reporting.defaults.dispatcher

import kotlin.time.Duration

/**
 * Pairs a result type with its retry delay, e.g. nextTryAfter(FAILURE, 5.minutes).
 */
internal fun nextTryAfter(type: SendResultType, delay: Duration): SendResult {
  // A zero delay asks for the next attempt right away, as after a successful send.
  return SendResult(resultType = type, nextAttemptDelay = delay)
}
