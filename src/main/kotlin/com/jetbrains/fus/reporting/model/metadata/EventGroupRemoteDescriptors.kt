package com.jetbrains.fus.reporting.model.metadata

/**
 * Metadata (events scheme): the groups that may be recorded, with their build ranges, validation
 * rules and the fields to anonymize.
 */
class EventGroupRemoteDescriptors {
  /**
   * Empty rather than null when the scheme lists no groups.
   */
  var groups: List<EventGroupRemoteDescriptor> = emptyList()
  var version: String? = null

  /**
   * Every field is nullable; a group read without an id is kept with id null.
   */
  class EventGroupRemoteDescriptor {
    var id: String? = null
    var builds: List<GroupBuildRange>? = null
    var rules: GroupRemoteRule? = null
    var anonymized_fields: List<GroupAnonymizedField>? = null
  }

  class GroupBuildRange {
    var from: String? = null
    var to: String? = null
  }

  class GroupRemoteRule {
    var event_id: Set<String>? = null
    var event_data: Map<String, Set<String>>? = null
    var enums: Map<String, Set<String>>? = null
    var regexps: Map<String, String>? = null
  }

  class GroupAnonymizedField {
    var event: String? = null
    var fields: Set<String>? = null
  }
}
