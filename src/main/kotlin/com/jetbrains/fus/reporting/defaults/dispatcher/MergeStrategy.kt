/*
 * Decides whether a new event can be merged into the previous one.
 */
package com.jetbrains.fus.reporting.defaults.dispatcher

interface MergeStrategy<T> {
  fun shouldMerge(lastEvent: T, newEvent: T): Boolean
}
