package com.jetbrains.fus.reporting

import kotlinx.coroutines.CoroutineScope

// Blocking variant: flushes pending events, then sends them.
class FusClientFlushEventsBlockingClosure(private val client: FusClient<*, *>) : suspend (CoroutineScope) -> Unit {
    /**
     * An exception from flush skips send and leaves this invoke unsent.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Same order as the async body: send starts only after flush returns.
        client.components.fusReportDispatcher.flush()
        client.components.fusReportDispatcher.send()
    }
}
