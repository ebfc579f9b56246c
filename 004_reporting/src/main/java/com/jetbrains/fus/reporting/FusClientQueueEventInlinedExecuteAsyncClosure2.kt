package com.jetbrains.fus.reporting

import kotlinx.coroutines.CoroutineScope

// Blocking variant: hands the event to the report dispatcher.
class FusClientQueueEventInlinedExecuteAsyncClosure2(
    private val client: FusClient,
    private val event: Any?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The event, null included, goes to queueEvent unchanged; the scope is not used.
        client.components.fusReportDispatcher.queueEvent(event)
    }
}
