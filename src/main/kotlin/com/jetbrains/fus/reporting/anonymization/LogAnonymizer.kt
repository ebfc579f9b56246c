package com.jetbrains.fus.reporting.anonymization

import com.jetbrains.fus.reporting.model.exceptions.FusReportingException

class LogAnonymizer(
  private val salt: ByteArray,
  private val mode: Mode = Mode.CLIENT
) {
  /**
   * An empty salt would make hashes depend on data alone, so it is rejected at construction.
   */
  init {
    if (salt.isEmpty()) {
      throw FusReportingException("Salt should be not empty")
    }
  }

  /**
   * Lists keep the parent key, while map entries are matched as "key.subkey". Null elements stay
   * null, and other scalars are stringified before matching.
   */
  fun anonymizeValue(key: String, value: Any, hashedValues: Set<String>): Any {
    return when (value) {
      is String -> if (hashedValues.contains(key)) anonymize(value) else value
      is List<*> -> value.map { it?.let { anonymizeValue(key, it, hashedValues) } }
      is Map<*, *> -> value.entries.associate { (k, v) -> k to v?.let { anonymizeValue("$key.$k", it, hashedValues) } }
      else -> anonymizeValue(key, value.toString(), hashedValues)
    }
  }

  fun anonymize(value: String): String {
    if (value.isBlank()) return value

    return when (mode) {
      Mode.CLIENT -> AnonymizerUtil.anonymize(salt, value) + mode.marker
      Mode.SERVER -> {
        // A client-hashed value is hashed again and ends with "#C#S", showing both passes;
        // substringBefore cuts at the first "#C".
        if (value.endsWith(Mode.CLIENT.marker)) {
          val oldId = value.substringBefore(Mode.CLIENT.marker)
          AnonymizerUtil.anonymize(salt, oldId) + Mode.CLIENT.marker + mode.marker
        }
        else {
          // Value carries no client marker, so it is anonymized as is.
          AnonymizerUtil.anonymize(salt, value) + mode.marker
        }
      }
    }
  }

  enum class Mode(val marker: String) {
    /**
     * Anonymization mode for a client-side library.
     */
    CLIENT("#C"),

    /**
     * Anonymization on the server side.
     * This mode accepts values that may be already anonymized on the client side and re-anonymizes them.
     */
    SERVER("#S");
  }
}
