package com.jetbrains.fus.reporting.schema

/**
 * Event field of a recorder with an optional value provider
 */
data class RecorderField<T: Any>(val field: EventField<T>, val required: Boolean, val provider: (() -> T?)?)
