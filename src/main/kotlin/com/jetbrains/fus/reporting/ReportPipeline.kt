package com.jetbrains.fus.reporting

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

interface ReportAnonymizer<E> : FusComponent {
  fun anonymizeEvent(event: E): E
}

interface ReportValidator<E> : FusComponent {
  /** The event as it may be sent, or null when it must not be sent. */
  fun validateEvent(event: E): E?
  /** True while there is no metadata to validate with. */
  fun isUnreachable(): Boolean
}

/**
 * Writers only accept events and return nothing, so a caller cannot learn from this call whether
 * an event was stored.
 */
interface FeatureUsageLogWriter<E> {
  fun queueEvent(event: E)
}

/**
 * Runs the block on the calling thread and waits for it.
 */
fun <T> runBlockingPlatform(block: suspend CoroutineScope.() -> T): T = runBlocking(block = block)
