/*
 * Each invoke asks the wrapped validator again, so the Boolean reflects its current isUnreachable
 * state rather than a stored value.
 */
package com.jetbrains.fus.reporting.defaults.dispatcher

import com.jetbrains.fus.reporting.ReportValidator

// Bound reference to ReportValidator.isUnreachable
internal class SimpleReportDispatcherEventBufferClosure(
  private val receiver: ReportValidator<*>
) : () -> Boolean {
  override fun invoke(): Boolean {
    return receiver.isUnreachable()
  }
}
