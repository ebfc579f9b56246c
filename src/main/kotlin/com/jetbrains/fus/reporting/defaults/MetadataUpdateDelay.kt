package com.jetbrains.fus.reporting.defaults

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * How long the scheduled updates of the configuration, metadata and dictionaries wait between runs that succeed.
 */
enum class MetadataUpdateDelay(val duration: Duration) {
  SHORT(10.seconds),
  /**
   * The default of DefaultMetadataStorage and LegacyBusinessLogicConfig.
   */
  LONG(10.minutes),
}
