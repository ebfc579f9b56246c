/*
 * Buffers events in an unbounded in-memory channel and passes them to a caller-supplied send
 * action in batches of at most batchSize. enqueue pushes events into the channel, and dequeue,
 * serialized by readMutex, drains them into currentBatch, which is kept across calls until it is
 * sent or dropped. Each dequeue returns a SendResult built from a result type and the delay before
 * the next attempt. close shuts the channel, so later enqueues only log an error.
 */
package com.jetbrains.fus.reporting.defaults.dispatcher

import com.jetbrains.fus.reporting.FusLoggerFactory
import com.jetbrains.fus.reporting.Logger
import com.jetbrains.fus.reporting.defaults.retry.Retrier
import com.jetbrains.fus.reporting.getLogger
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class InMemoryChannelQueue<E>(loggerFactory: FusLoggerFactory, private val batchSize: Int, override val defaultDelay: Duration = 3.minutes, override val buildType: EventLogBuildType = EventLogBuildType.ALL) :
  EventQueue<E> {
  override lateinit var sendInformationAggregator: SendInformationAggregator

  private val retrier = Retrier(defaultDelay)
  private val log = loggerFactory.getLogger<InMemoryChannelQueue<E>>()

  private val eventChannel = Channel<E>(Channel.UNLIMITED)

  /**
   * Batch currently being sent; null means the next dequeue builds a fresh one. It is only touched
   * under readMutex.
   */
  private var currentBatch: List<E>? = null
  private val readMutex: Mutex = Mutex()

  override suspend fun enqueue(item: E) {
    try {
      eventChannel.send(item)
    }
    catch (e: CancellationException) {
      // Rethrown so coroutine cancellation propagates instead of being logged as a closed channel.
      throw e
    }
    catch (e: Exception) {
      log.error("Dispatcher received LogEvent even though it is already closed.")
    }
  }

  override suspend fun dequeue(action: suspend (List<E>) -> Boolean): SendResult {
    return readMutex.withLock {
      // A batch that failed earlier is kept and retried before new events are taken
      if (currentBatch == null) {
        val batch = mutableListOf<E>()
        while (batch.size < batchSize) {
          // tryReceive never suspends, so an empty channel ends the batch early: with 3 queued
          // events and batchSize 10, the batch holds 3.
          val event = eventChannel.tryReceive().getOrNull() ?: break
          batch.add(event)
        }
        currentBatch = batch
      }
      dequeueBatch(currentBatch!!, action)
    }
  }

  private suspend fun dequeueBatch(
    batch: List<E>,
    action: suspend (List<E>) -> Boolean
  ): SendResult {
    // Nothing was queued, so the batch is cleared and the next call reads the channel again.
    if (batch.isEmpty()) {
      currentBatch = null
      return nextTryAfter(SendResultType.SUCCESS, retrier.resetAndGetDelay())
    }
    try {
      log.info("Dequeueing batch of ${batch.size} events...")
      val success = action(batch)
      if (success) {
        currentBatch = null
        retrier.resetAndGetDelay()
        return nextTryAfter(SendResultType.SUCCESS, Duration.ZERO)
      } else {
        log.error("Did not clear batch due to errors")
        // currentBatch is kept, so the same events are retried after the retrier's delay.
        return nextTryAfter(SendResultType.FAILURE, retrier.retryAndGetDelay())
      }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      log.error("Failed to process batch: ${e.message}")
      log.error("Deleting batch")
      currentBatch = null
      retrier.resetAndGetDelay()
      return nextTryAfter(SendResultType.FAILURE, Duration.ZERO)
    }
  }

  override suspend fun close() {
    eventChannel.close()
  }
}
