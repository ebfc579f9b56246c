package com.jetbrains.fus.reporting

import kotlinx.coroutines.CoroutineScope

// Body launched asynchronously: hands the event to the report dispatcher.
class FusClientQueueEventInlinedExecuteAsyncClosure(
    private val client: FusClient,
    private val event: Any?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The event is passed through as given, null included; the scope argument is ignored.
        client.components.fusReportDispatcher.queueEvent(event)
    }
}
