/*
 * Gives FusRecorder a serializable form with the same id and version; wrap converts to it, and
 * unwrap converts back.
 */
package com.jetbrains.fus.reporting.serialization.serializable.lion4

import com.jetbrains.fus.reporting.model.lion4.FusRecorder
import kotlinx.serialization.Serializable

@Serializable
data class FusRecorderSerializable(val id: String, val version: Int) {
  fun unwrap() = FusRecorder(id, version)
}

internal fun FusRecorder.wrap() = FusRecorderSerializable(id, version)
