/*
 * Recorder id and integer version carried by each lion4 event.
 */
package com.jetbrains.fus.reporting.model.lion4

data class FusRecorder(val id: String, val version: Int)
