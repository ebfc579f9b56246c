@file:JvmName("SendResultKt")

package com.jetbrains.fus.reporting.defaults.dispatcher

import kotlin.time.Duration

/**
 * Pairs a result type with its retry delay, e.g. FAILURE nextTryAfter 5.minutes.
 */
internal infix fun SendResultType.nextTryAfter(delay: Duration): SendResult {
  return SendResult(type = this, delay = delay)
}
