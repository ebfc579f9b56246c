package com.jetbrains.fus.reporting.model.lion3

/**
 * count is set by the dispatcher when equal events are merged into one; state events are never merged.
 */
data class LogEventAction(val id: String, val state: Boolean = false, val data: Map<String, Any> = emptyMap(), var count: Int = 1)
