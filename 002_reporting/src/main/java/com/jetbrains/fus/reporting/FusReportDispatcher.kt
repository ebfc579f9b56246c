package com.jetbrains.fus.reporting

import com.jetbrains.fus.reporting.model.lion4.FusReport

/**
 * Implementations are closed by the client along with the other components.
 */
interface FusReportDispatcher: FusComponent {
  /**
   * Accepts a report and dispatches it.
   */
  fun dispatchReport(report: FusReport)
}
