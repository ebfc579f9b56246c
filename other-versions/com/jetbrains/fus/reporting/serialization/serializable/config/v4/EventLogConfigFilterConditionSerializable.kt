/*
 * A kotlinx-serializable form of a release filter condition, which unwrap turns into the model's
 * EventLogConfigFilterCondition.
 */
package com.jetbrains.fus.reporting.serialization.serializable.config.v4

import com.jetbrains.fus.reporting.model.config.v4.EventLogConfigFilterCondition
import kotlinx.serialization.Serializable

@Deprecated("Rename to ConfigurationReleaseFilterSerializable", ReplaceWith("ConfigurationReleaseFilterSerializable"))
@Serializable
data class EventLogConfigFilterConditionSerializable (
    val releaseType: String? = null,
    val from: Int = 0,
    val to: Int = Int.MAX_VALUE
) {
    /**
     * Passes releaseType, from and to in that order; keys missing from the input keep their
     * defaults of null, 0 and Int.MAX_VALUE.
     */
    fun unwrap(): EventLogConfigFilterCondition {
        return EventLogConfigFilterCondition(releaseType, from, to)
    }
}
