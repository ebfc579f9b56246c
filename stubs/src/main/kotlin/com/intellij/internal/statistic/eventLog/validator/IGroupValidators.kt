/*
 * Stand-in for the event log's group validators and rules, outside classes that can't be had here: written from
 * their callers.
 */
package com.intellij.internal.statistic.eventLog.validator

import com.intellij.internal.statistic.eventLog.connection.metadata.EventLogBuildParser
import com.intellij.internal.statistic.eventLog.validator.rules.utils.UtilRuleProducer

/**
 * What the metadata says of one group.
 */
interface IGroupValidators<T> {
  /** The group's rules; null when the metadata doesn't know the group. */
  val eventGroupRules: EventGroupRules?

  fun acceptsBuild(build: String): Boolean
}

fun <T> emptyGroupValidators(): IGroupValidators<T> = object : IGroupValidators<T> {
  override val eventGroupRules: EventGroupRules? = null
  override fun acceptsBuild(build: String): Boolean = false
}

/**
 * buildRanges: builds from (inclusive) to (exclusive), a null border leaving that side open; null or empty accepts
 * every build. A build the parser can't read is outside every range.
 */
class GroupValidators<T : Comparable<T>>(
  override val eventGroupRules: EventGroupRules?,
  private val buildRanges: List<Pair<T?, T?>>?,
  private val buildParser: EventLogBuildParser<T>,
) : IGroupValidators<T> {
  override fun acceptsBuild(build: String): Boolean {
    if (buildRanges.isNullOrEmpty()) return true
    val parsed = buildParser.parse(build) ?: return false
    return buildRanges.any { (from, to) -> (from == null || parsed >= from) && (to == null || parsed < to) }
  }
}

enum class ValidationResultType(val description: String) {
  ACCEPTED("accepted"),
  REJECTED("validation.unmatched_rule"),
  UNDEFINED_RULE("validation.undefined_rule"),
}

/**
 * The rules of a group. A rule is a literal value, or {enum:A|B}, {enum#NAME}, {regexp:PATTERN}, {regexp#NAME}
 * (NAME from the group's enums and regexps), {util#NAME} (asked of the util rule producer) or {dictionary#NAME}
 * (from the dictionary storage).
 */
class EventGroupRules(
  private val eventIdRules: Set<String>,
  private val eventDataRules: Map<String, Set<String>>,
  private val enums: Map<String, Set<String>>,
  private val regexps: Map<String, String>,
  private val utilRuleProducer: UtilRuleProducer,
  private val dictionaryStorage: DictionaryStorage,
  private val excludedFields: Collection<String>,
) {
  fun validateEventId(eventId: String): ValidationResultType =
    if (eventIdRules.any { accepts(it, eventId) }) ValidationResultType.ACCEPTED else ValidationResultType.REJECTED

  /**
   * The value when its field's rules accept it (a list element by element, a map entry by entry as "key.subkey"),
   * else the description of the rejection in its place. Excluded fields are not checked.
   */
  fun validateEventData(key: String, value: Any): Any = when {
    key in excludedFields -> value
    value is List<*> -> value.map { it?.let { validateEventData(key, it) } }
    value is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to v?.let { validateEventData("$key.$k", it) } }
    eventDataRules[key].orEmpty().any { accepts(it, value.toString()) } -> value
    eventDataRules.containsKey(key) -> ValidationResultType.REJECTED.description
    else -> ValidationResultType.UNDEFINED_RULE.description
  }

  private fun accepts(rule: String, value: String): Boolean {
    val match = RULE.matchEntire(rule) ?: return rule == value
    val (kind, separator, argument) = match.destructured
    val inline = separator == ":"
    return when (kind) {
      "enum" -> (if (inline) argument.split('|').toSet() else enums[argument].orEmpty()).contains(value)
      "regexp" -> (if (inline) argument else regexps[argument])?.let { Regex(it).matches(value) } ?: false
      "util" -> utilRuleProducer.createValidationRule(argument)?.invoke(value) ?: false
      else -> dictionaryStorage.getDictionaryByName(argument)?.contains(value) ?: false
    }
  }

  private companion object {
    val RULE = Regex("""\{(enum|regexp|util|dictionary)([:#])(.*)}""")
  }
}
