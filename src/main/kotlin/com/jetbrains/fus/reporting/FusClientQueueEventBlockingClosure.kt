package com.jetbrains.fus.reporting

import kotlinx.coroutines.CoroutineScope

// Blocking variant: hands the event to the report dispatcher.
class FusClientQueueEventBlockingClosure<E>(
    private val client: FusClient<E, *>,
    private val event: E
) : suspend (CoroutineScope) -> Unit {
    /**
     * Used on the blocking path, so queueEvent finishes before FusClient.queueEvent returns.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The event, null included, goes to queueEvent unchanged; the scope is not used.
        client.components.fusReportDispatcher.queueEvent(event)
    }
}
