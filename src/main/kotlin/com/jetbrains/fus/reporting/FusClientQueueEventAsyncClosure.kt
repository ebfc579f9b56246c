package com.jetbrains.fus.reporting

import kotlinx.coroutines.CoroutineScope

// Body launched asynchronously: hands the event to the report dispatcher.
class FusClientQueueEventAsyncClosure<E>(
    private val client: FusClient<E, *>,
    private val event: E
) : suspend (CoroutineScope) -> Unit {
    /**
     * This runs in a launched coroutine, so the event may be queued after the caller returns.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The event is passed through as given, null included; the scope argument is ignored.
        client.components.fusReportDispatcher.queueEvent(event)
    }
}
