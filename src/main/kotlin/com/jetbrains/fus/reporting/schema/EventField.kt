package com.jetbrains.fus.reporting.schema

/**
 * A named field of an event, recorder ids or recorder data.
 */
abstract class EventField<T> {
  abstract val name: String
}

/**
 * Base of the fields whose values are strings; ValidatedByRegexp is its only kind here.
 */
abstract class StringEventField : EventField<String>() {
  /**
   * A string field whose values must match the regexp, or the named regexp rule when regexpRef is set.
   */
  data class ValidatedByRegexp(override val name: String, val regexp: String, val regexpRef: String) : StringEventField()
}

/**
 * A field with its value.
 */
data class EventPair<T>(val field: EventField<T>, val data: T)
