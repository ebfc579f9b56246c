/*
 * Stand-in for the event log's build parser, an outside class that can't be had here: written from its callers.
 */
package com.intellij.internal.statistic.eventLog.connection.metadata

/**
 * Parses a build string into a value builds are compared by; null when the string is not a build.
 */
fun interface EventLogBuildParser<T : Comparable<T>> {
  fun parse(build: String): T?
}
