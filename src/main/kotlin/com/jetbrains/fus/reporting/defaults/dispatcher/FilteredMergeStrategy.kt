package com.jetbrains.fus.reporting.defaults.dispatcher

import com.jetbrains.fus.reporting.model.lion4.LogEvent
import com.jetbrains.fus.reporting.model.lion4.LogEventAction

/**
 * Fields are compared cheapest first; any difference, including internal, system_data or
 * client_data, prevents merging.
 */
class FilteredMergeStrategy(private val ignoredFields: Set<String>) : MergeStrategy<LogEvent> {
  override fun shouldMerge(lastEvent: LogEvent, newEvent: LogEvent): Boolean {
    // do not merge different recorders
    if (lastEvent.recorder != newEvent.recorder) {
      return false
    }

    // do not merge different products
    if (lastEvent.product != newEvent.product) {
      return false
    }

    // do not merge different ids
    if (lastEvent.ids != newEvent.ids) {
      return false
    }

    if (lastEvent.internal != newEvent.internal) {
      return false
    }

    // do not merge different build and session
    if (lastEvent.build != newEvent.build || lastEvent.session != newEvent.session) {
      return false
    }

    // do not merge different group and bucket
    if (lastEvent.group.id != newEvent.group.id ||
        lastEvent.group.version != newEvent.group.version ||
        lastEvent.bucket != newEvent.bucket) {
      return false
    }

    // do we need to merge the rest of the 'lastEvent' event
    if (!shouldMergeEvents(lastEvent.event, newEvent.event)) {
      return false
    }

    if (lastEvent.system_data != newEvent.system_data) {
      return false
    }

    if (lastEvent.client_data != newEvent.client_data) {
      return false
    }

    return true
  }

  private fun shouldMergeEvents(lastEvent: LogEventAction, newEvent: LogEventAction): Boolean {
    // do not merge different actions
    if (lastEvent.id != newEvent.id) {
      return false
    }

    // do not merge different data fields
    if (lastEvent.data.size != newEvent.data.size) {
      return false
    }

    // events are mergeable if they are instances of the same event & group
    // but properties may be different, so we exclude certain fields from comparison
    for ((fieldName, fieldValue) in lastEvent.data) {
      // Ignored fields are skipped by value, but they still count toward the size check above.
      if (ignoredFields.contains(fieldName)) continue
      val fieldFromNewEvent = newEvent.data[fieldName]
      // A null value from newEvent fails the check even if lastEvent stores null under that key.
      if (fieldFromNewEvent == null || fieldFromNewEvent != fieldValue) return false
    }
    return true
  }
}
