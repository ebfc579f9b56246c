/*
 * Holds a group remote rule in a form kotlinx.serialization can decode, with every field optional
 * and null when absent, and turns it into the model's GroupRemoteRule.
 */
package com.jetbrains.fus.reporting.serialization.serializable.metadata

import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import kotlinx.serialization.Serializable

@Serializable
data class GroupRemoteRuleSerializable(
    @JvmField val event_id: Set<String>? = null,
    @JvmField val event_data: Map<String, Set<String>>? = null,
    @JvmField val enums: Map<String, Set<String>>? = null,
    @JvmField val regexps: Map<String, String>? = null
) {
    /**
     * Nulls pass through unchanged, and the result refers to the same set and map instances as
     * this object.
     */
    fun unwrap(): EventGroupRemoteDescriptors.GroupRemoteRule {
        return EventGroupRemoteDescriptors.GroupRemoteRule().apply {
        // The labelled this is needed because inside apply a bare event_id would mean the new
        // rule's own property.
        this.event_id = this@GroupRemoteRuleSerializable.event_id
        this.event_data = this@GroupRemoteRuleSerializable.event_data
        this.enums = this@GroupRemoteRuleSerializable.enums
        this.regexps = this@GroupRemoteRuleSerializable.regexps
    }
    }
}
