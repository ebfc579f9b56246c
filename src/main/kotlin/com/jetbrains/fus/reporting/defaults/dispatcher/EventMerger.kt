package com.jetbrains.fus.reporting.defaults.dispatcher

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the last event back and counts the events merged into it; shouldMerge gets the held event, the new one
 * and the time of the last event merged. The held event goes on to onMerged with its count when an event that
 * doesn't merge comes, or on flush.
 */
class EventMerger<E>(
  private val getTime: (E) -> Long,
  private val shouldMerge: (E, E, Long) -> Boolean,
  private val onMerged: suspend (E, Int) -> Unit,
) {
  /**
   * onMerged runs while the lock is held, so calling merge or flush from it would deadlock.
   */
  private val mutex = Mutex()
  private var lastEvent: E? = null
  private var lastTime = 0L
  private var count = 0

  suspend fun merge(event: E) = mutex.withLock {
    val last = lastEvent
    // The third argument is the time of the previous event, which can be a merged one, not the
    // time of the held event.
    if (last != null && shouldMerge(last, event, lastTime)) {
      count++
    }
    else {
      if (last != null) onMerged(last, count)
      lastEvent = event
      // The count includes the held event itself, so an event that never merged goes out with 1.
      count = 1
    }
    // Updated for every event, whether it merged or not.
    lastTime = getTime(event)
  }

  suspend fun flush() = mutex.withLock {
    // When nothing is held, onMerged is not called.
    lastEvent?.let { onMerged(it, count) }
    lastEvent = null
    count = 0
  }
}
