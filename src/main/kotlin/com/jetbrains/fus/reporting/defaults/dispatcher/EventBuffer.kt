package com.jetbrains.fus.reporting.defaults.dispatcher

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.sequences.generateSequence

/**
 * Buffer class that maintains the order of **concurrent** input and keeps events if [stallCondition]
 * is evaluated positively.
 */
class EventBuffer<T>(
    bufferSize: Int = 1_000,
    private val stallCondition: () -> Boolean,
    private val action: suspend (T) -> Unit
) {

    private val mutex = Mutex()

    /**
     * Capacity is one above bufferSize, and on overflow the oldest event is dropped, so send never
     * suspends. With the default 1_000, the 1_002nd undrained event evicts the first.
     */
    private val channel: Channel<T> = Channel(bufferSize + 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    suspend fun buffer(event: T) {
        channel.send(event)

        // While the stall condition holds, events stay queued, and only the newest bufferSize + 1
        // survive until a later call or flush drains them.
        if (stallCondition()) return

        // Drain under the lock so the events are handed to the action one by one, in order.
        mutex.withLock {
            generateSequence { channel.tryReceive().getOrNull() }.forEach {
                action(it)
            }
        }
    }

    /**
     * Drains regardless of stallCondition. An empty channel ends the sequence at once, so action
     * is never called.
     */
    suspend fun flush() {
        mutex.withLock {
            generateSequence { channel.tryReceive().getOrNull() }.forEach {
                action(it)
            }
        }
    }

}
