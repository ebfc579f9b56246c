/*
 * Buffers events in memory and hands them to a sender in batches of at most batchSize. enqueue
 * pushes into an unbounded channel, and each dequeue call builds a batch from already buffered
 * events, runs the action on it and returns a SendResult with the wait before the next try. A
 * batch stays pending across calls until the action accepts it or throws. The mutex stops
 * concurrent dequeue calls from building or sending batches at once.
 */
package com.jetbrains.fus.reporting.defaults.dispatcher

import com.jetbrains.fus.reporting.FusLoggerFactory
import com.jetbrains.fus.reporting.Logger
import com.jetbrains.fus.reporting.defaults.retry.Retrier
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.ZERO
import kotlin.time.Duration.Companion.minutes

class InMemoryChannelQueue<E>(
  loggerFactory: FusLoggerFactory,
  private val batchSize: Int,
  override val defaultDelay: Duration = 3.minutes,
) : EventQueue<E> {
  private val retrier = Retrier(defaultDelay)

  private val log: Logger = loggerFactory.getLogger<InMemoryChannelQueue<*>>()

  /**
   * Unlimited capacity means send never suspends for space; it fails only once the channel is
   * closed.
   */
  private val eventChannel = Channel<E>(Channel.UNLIMITED)
  /**
   * Pending batch; null means the next dequeue builds a fresh one, while a rejected batch stays
   * here so the same events are resent.
   */
  private var currentBatch: List<E>? = null
  private val readMutex = Mutex()

  override lateinit var sendInformationAggregator: SendInformationAggregator

  override suspend fun enqueue(item: E) {
    try {
      eventChannel.send(item)
    }
    catch (e: Exception) {
      // The item is dropped; only this log line records it.
      log.error("Dispatcher received LogEvent even though it is already closed.")
    }
  }

  override suspend fun dequeue(action: suspend (List<E>) -> Boolean): SendResult {
    readMutex.withLock {
      if (currentBatch == null) {
        val newBatch = mutableListOf<E>()
        // tryReceive never waits, so with 2 buffered events and batchSize 10 the batch holds 2; a
        // batchSize of 0 or less always gives an empty batch.
        while (newBatch.size < batchSize) {
          val event = eventChannel.tryReceive().getOrNull() ?: break
          newBatch.add(event)
        }
        currentBatch = newBatch
      }
      return dequeueBatch(currentBatch!!, action)
    }
  }

  private suspend fun dequeueBatch(
    batch: List<E>,
    action: suspend (List<E>) -> Boolean,
  ): SendResult {
    if (batch.isEmpty()) {
      currentBatch = null
      return nextTryAfter(SendResultType.SUCCESS, retrier.resetAndGetDelay())
    }
    try {
      log.info("Dequeueing batch of ${batch.size} events...")
      val success = action(batch)
      if (success) {
        currentBatch = null
        retrier.resetAndGetDelay() // Reset the retrier for the next call
        return nextTryAfter(SendResultType.SUCCESS, ZERO)
      }
      else {
        log.error("Did not clear batch due to errors")
        // The batch stays in currentBatch, and the retrier supplies the wait before it is resent.
        return nextTryAfter(SendResultType.FAILURE, retrier.retryAndGetDelay())
      }
    }
    catch (e: Exception) {
      log.error("Failed to process batch: ${e.message}")
      log.error("Deleting batch")
      // Unlike a false result, an exception discards the batch's events and asks for an immediate
      // next try.
      currentBatch = null
      retrier.resetAndGetDelay() // Reset the retrier for the next call
      return nextTryAfter(SendResultType.FAILURE, ZERO)
    }
  }

  override suspend fun close() {
    eventChannel.close()
  }
}
