package com.jetbrains.fus.reporting.model.config.v4

/**
 * Buckets from (inclusive) to (exclusive) of a release type are recorded and sent.
 */
data class ConfigurationReleaseFilter(val releaseType: String?, val from: Int, val to: Int) {
  /**
   * Valid only when 0 <= from < to; from 5 to 5 is refused.
   */
  fun isValid(): Boolean = from in 0 until to
}
