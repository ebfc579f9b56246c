package com.jetbrains.fus.reporting.model.config.v4

/**
 * Buckets from (inclusive) to (exclusive), as a release filter gives them.
 */
data class ConfigurationBucketRange(val from: Int, val to: Int) {
  /**
   * to is exclusive: from 0 to 128 holds buckets 0 through 127.
   */
  fun contains(bucket: Int): Boolean = bucket in from until to
}
