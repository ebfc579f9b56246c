package com.jetbrains.fus.reporting.defaults

import com.intellij.internal.statistic.eventLog.connection.metadata.EventLogBuildParser

/**
 * Parses builds of numbers joined by dots ("241.15989.150") into strings that compare as the builds do: each number
 * is padded with zeros. Anything else is not a build.
 */
val DEFAULT_BUILD_PARSER: EventLogBuildParser<String> = EventLogBuildParser { build ->
  val parts = build.split('.')
  // An empty part, as in "241..1", or a part over ten digits means this is not a build.
  if (parts.all { part -> part.isNotEmpty() && part.length <= 10 && part.all { it.isDigit() } }) {
    // For example, "241.15" becomes "0000000241.0000000015".
    parts.joinToString(".") { it.padStart(10, '0') }
  }
  else null
}
