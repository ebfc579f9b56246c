package com.jetbrains.fus.reporting.defaults.dispatcher

import kotlin.time.Duration

/**
 * The events that wait to be sent.
 */
interface EventQueue<E> {
  /** The delay between sends. */
  val defaultDelay: Duration
  val buildType: EventLogBuildType
  var sendInformationAggregator: SendInformationAggregator

  suspend fun enqueue(item: E)

  /**
   * Hands the next batch to the action, which tells whether it was sent; the result tells when to try again.
   */
  suspend fun dequeue(action: suspend (List<E>) -> Boolean): SendResult

  /**
   * After close, both queues here log an enqueue as an error and drop the event instead of
   * throwing.
   */
  suspend fun close()
}
