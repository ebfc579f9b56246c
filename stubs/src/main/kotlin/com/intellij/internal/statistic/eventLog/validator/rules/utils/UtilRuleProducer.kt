/*
 * Stand-in for the event log's util rule producers, outside classes that can't be had here: written from their callers.
 */
package com.intellij.internal.statistic.eventLog.validator.rules.utils

/**
 * Makes the check of a {util#NAME} rule; null when it knows no such rule.
 */
fun interface UtilRuleProducer {
  fun createValidationRule(name: String): ((String) -> Boolean)?
}

object ValidationSimpleRuleFactory {
  /**
   * Every util rule it makes rejects every value.
   */
  val REJECTING_UTIL_URL_PRODUCER: UtilRuleProducer = UtilRuleProducer { { false } }
}
