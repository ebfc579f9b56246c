/*
 * Holds an optional serialized build range and turns it into the model's GroupBuildRange by
 * copying both bounds.
 */
package com.jetbrains.fus.reporting.serialization.serializable.metadata

import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuildRangeSerializable(
  @JvmField val from: String? = null,
  @JvmField val to: String? = null
) {
  /**
   * Each call creates a new range object, and null bounds carry over unchanged.
   */
  fun unwrap(): EventGroupRemoteDescriptors.GroupBuildRange {
    val groupBuildRange = EventGroupRemoteDescriptors.GroupBuildRange()
    groupBuildRange.from = from
    groupBuildRange.to = to
    return groupBuildRange
  }
}
