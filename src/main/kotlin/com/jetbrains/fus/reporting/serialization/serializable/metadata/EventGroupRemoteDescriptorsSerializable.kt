/*
 * Serializable metadata. unwrap() builds the mutable EventGroupRemoteDescriptors tree: it creates
 * each model object and sets its properties from the decoded values, recursing through groups,
 * builds, rules and anonymized fields. Every field has a default, so partial JSON still decodes.
 */
package com.jetbrains.fus.reporting.serialization.serializable.metadata

import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import kotlinx.serialization.Serializable

@Serializable
data class EventGroupRemoteDescriptorsSerializable(
  val groups: List<EventGroupRemoteDescriptorSerializable> = emptyList(),
  val version: String? = null
) {
  fun unwrap() = EventGroupRemoteDescriptors().also {
    // groups defaults to an empty list, so the model's groups is never null.
    it.groups = groups.map(EventGroupRemoteDescriptorSerializable::unwrap)
    it.version = version
  }
}

@Serializable
data class EventGroupRemoteDescriptorSerializable(
  val id: String? = null,
  val builds: List<GroupBuildRangeSerializable>? = null,
  val rules: GroupRemoteRuleSerializable? = null,
  val anonymized_fields: List<GroupAnonymizedFieldSerializable>? = null
) {
  fun unwrap() = EventGroupRemoteDescriptors.EventGroupRemoteDescriptor().also {
    it.id = id
    // A missing list stays null rather than becoming empty; the same holds for rules and
    // anonymized fields.
    it.builds = builds?.map(GroupBuildRangeSerializable::unwrap)
    it.rules = rules?.unwrap()
    it.anonymized_fields = anonymized_fields?.map(GroupAnonymizedFieldSerializable::unwrap)
  }
}

@Serializable
data class GroupAnonymizedFieldSerializable(val event: String? = null, val fields: Set<String>? = null) {
  fun unwrap() = EventGroupRemoteDescriptors.GroupAnonymizedField().also {
    it.event = event
    it.fields = fields
  }
}
