package com.jetbrains.fus.reporting

import kotlinx.coroutines.CoroutineScope

// Body launched asynchronously: flushes pending events, then sends them.
class FusClientFlushEventsAsyncClosure(private val client: FusClient<*, *>) : suspend (CoroutineScope) -> Unit {
    /**
     * If flush throws, send is skipped and the exception ends the launched coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Flush completes before send starts, so send sees whatever flush produced; swapping the
        // two calls changes that.
        client.components.fusReportDispatcher.flush()
        client.components.fusReportDispatcher.send()
    }
}
