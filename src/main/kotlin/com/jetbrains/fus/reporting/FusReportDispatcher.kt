package com.jetbrains.fus.reporting

/**
 * Implementations are closed by the client along with the other components.
 */
interface FusReportDispatcher<E, R>: FusComponent {
  /**
   * Accepts an event and dispatches it.
   */
  suspend fun queueEvent(event: E)

  /** Pushes the events held back for merging and buffering on to the queue. */
  suspend fun flush()

  /** Sends the queued events as reports; false when a report failed. */
  suspend fun send(): Boolean

  /** Keeps sending until cancelled. */
  suspend fun scheduleSend()
}
