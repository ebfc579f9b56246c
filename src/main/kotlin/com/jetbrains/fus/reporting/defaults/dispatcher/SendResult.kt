/*
 * Pairs a result type with the delay before the next attempt; only code in this module can
 * construct it.
 */
package com.jetbrains.fus.reporting.defaults.dispatcher

import kotlin.time.Duration

public data class SendResult internal constructor(
  val resultType: SendResultType,
  val nextAttemptDelay: Duration
)
