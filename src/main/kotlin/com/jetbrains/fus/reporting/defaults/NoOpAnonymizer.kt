package com.jetbrains.fus.reporting.defaults

import com.jetbrains.fus.reporting.ReportAnonymizer

/**
 * Leaves events as they are.
 */
class NoOpAnonymizer<E> : ReportAnonymizer<E> {
  /**
   * Returns the same instance, not a copy.
   */
  override fun anonymizeEvent(event: E): E = event
}
