/*
 * Gathers counts of batch sends (total, attempted, failed, successful), the paths involved and
 * error codes from suspend callers, then publishes them as one SendInformationMessage on
 * SEND_INFORMATION_TOPIC. Every update and read runs under one Mutex, so updates from concurrent
 * coroutines don't interleave. flush publishes a snapshot and then clears all state for the next
 * round.
 */
package com.jetbrains.fus.reporting.defaults.dispatcher

import com.jetbrains.fus.reporting.MessageBus
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DefaultSendInformationAggregator(
  private val messageBus: MessageBus,
) : SendInformationAggregator {
  private val mutex = Mutex()

  private var totalAmountOfBatches: Int? = null
  private var attemptedBatches: Int = 0
  private var failedBatches: Int = 0
  private var successfulBatches: Int = 0

  private val paths = mutableSetOf<String>()
  private val errorCodes = mutableListOf<String>()

  override suspend fun setTotalAmountOfBatches(total: Int) {
    mutex.withLock {
      // Only the first total after construction or a reset is kept; later calls do nothing until
      // flush resets it.
      if (this.totalAmountOfBatches == null) {
        this.totalAmountOfBatches = total
      }
    }
  }

  override suspend fun incrementAttemptedBatches(count: Int) {
    mutex.withLock {
      this.attemptedBatches += count
    }
  }

  override suspend fun incrementBatches(success: Boolean, count: Int) {
    mutex.withLock {
      if (success) {
        this.successfulBatches += count
      } else {
        this.failedBatches += count
      }
    }
  }

  override suspend fun addPath(path: String) {
    mutex.withLock {
      this.paths.add(path)
    }
  }

  override suspend fun addErrorCode(errorCode: String) {
    mutex.withLock {
      this.errorCodes.add(errorCode)
    }
  }

  override suspend fun flush() {
    mutex.withLock {
      // The set and list are copied so that clearing them in reset does not empty the published
      // message.
      val message = SendInformationMessage(
        totalAmountOfBatches,
        attemptedBatches,
        failedBatches,
        successfulBatches,
        paths.toSet(),
        errorCodes.toList(),
      )
      // Returning here skips reset, so nothing is cleared when there is nothing to publish.
      if (message.isEmpty) {
        return
      }
      messageBus.publish(SEND_INFORMATION_TOPIC, message)
      reset()
    }
  }

  override suspend fun isMaxBatchesReached(): Boolean {
    return mutex.withLock {
      // Becomes true once attempts exceed 99, e.g. at 100 attempted batches.
      this.attemptedBatches > 99
    }
  }

  private fun reset() {
    totalAmountOfBatches = null
    attemptedBatches = 0
    failedBatches = 0
    successfulBatches = 0
    paths.clear()
    errorCodes.clear()
  }
}
