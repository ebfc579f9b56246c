package com.jetbrains.fus.reporting.defaults.dispatcher

import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.LogEventAction

/**
 * Unlike the lion4 strategy, this compares recorderVersion and never compares recorder, product,
 * ids or internal.
 */
class LegacyFilteredMergeStrategy(private val ignoredFields: Set<String>) : MergeStrategy<LogEvent> {
  override fun shouldMerge(lastEvent: LogEvent, newEvent: LogEvent): Boolean {
    // do not merge different session and bucket
    if (lastEvent.session != newEvent.session || lastEvent.bucket != newEvent.bucket) {
      return false
    }

    if (lastEvent.build != newEvent.build || lastEvent.recorderVersion != newEvent.recorderVersion) {
      return false
    }

    // do not merge different group
    if (lastEvent.group.id != newEvent.group.id || lastEvent.group.version != newEvent.group.version) {
      return false
    }

    // do we need to merge the rest of the 'lastEvent' event
    if (!shouldMergeEvents(lastEvent.event, newEvent.event)) return false

    return true
  }

  private fun shouldMergeEvents(lastEvent: LogEventAction, newEvent: LogEventAction): Boolean {
    // State events are never merged, whether the flag is set on the earlier or the later event.
    if (lastEvent.state || newEvent.state) {
      return false
    }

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
      // Same matching rule as FilteredMergeStrategy: ignored keys still count toward the size
      // check.
      if (ignoredFields.contains(fieldName)) continue
      val fieldFromNewEvent = newEvent.data[fieldName]
      if (fieldFromNewEvent == null || fieldFromNewEvent != fieldValue) return false
    }
    return true
  }
}
