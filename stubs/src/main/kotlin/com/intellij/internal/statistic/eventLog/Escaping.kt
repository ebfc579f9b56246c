/*
 * Stand-in for the event log's escaping of events, outside code that can't be had here: written from its callers.
 * In ids (group and event ids, data keys) whitespace, quotes and control characters become '_'; in data values
 * control characters (line breaks among them) become '_'.
 */
package com.intellij.internal.statistic.eventLog

import com.jetbrains.fus.reporting.model.lion3.LogEvent as LegacyLogEvent
import com.jetbrains.fus.reporting.model.lion4.LogEvent

fun LogEvent.escape(): LogEvent = escape(escapeValues = true)

fun LogEvent.escapeExceptData(): LogEvent = escape(escapeValues = false)

fun LegacyLogEvent.escape(): LegacyLogEvent = escape(escapeValues = true)

fun LegacyLogEvent.escapeExceptData(): LegacyLogEvent = escape(escapeValues = false)

private fun LogEvent.escape(escapeValues: Boolean): LogEvent = copy(
  group = group.copy(id = escapeId(group.id)),
  event = event.copy(id = escapeId(event.id), data = escapeData(event.data, escapeValues)),
)

private fun LegacyLogEvent.escape(escapeValues: Boolean): LegacyLogEvent = copy(
  group = group.copy(id = escapeId(group.id)),
  event = event.copy(id = escapeId(event.id), data = escapeData(event.data, escapeValues)),
)

private fun escapeData(data: Map<String, Any>, escapeValues: Boolean): Map<String, Any> =
  data.entries.associate { (key, value) -> escapeId(key) to if (escapeValues) escapeValue(value) else value }

private fun escapeId(id: String): String =
  String(id.map { if (it.isWhitespace() || it == '"' || it == '\'' || it.isISOControl()) '_' else it }.toCharArray())

private fun escapeValue(value: Any): Any = when (value) {
  is String -> String(value.map { if (it.isISOControl()) '_' else it }.toCharArray())
  is List<*> -> value.map { it?.let(::escapeValue) }
  is Map<*, *> -> value.entries.associate { (key, item) -> escapeId(key.toString()) to item?.let(::escapeValue) }
  else -> value
}
