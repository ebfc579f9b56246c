/*
 * A lion4 group; state marks a group of state events.
 */
package com.jetbrains.fus.reporting.model.lion4

data class LogEventGroup(val id: String, val version: Int, val state: Boolean = false)
