package com.jetbrains.fus.reporting.model.lion4

/**
 * count is set by the dispatcher when equal events are merged into one.
 */
data class LogEventAction(val id: String, val data: Map<String, Any> = emptyMap(), var count: Int = 1)
