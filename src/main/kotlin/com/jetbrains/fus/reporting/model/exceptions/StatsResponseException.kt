package com.jetbrains.fus.reporting.model.exceptions

/**
 * A response that arrived but could not be read or parsed.
 */
class StatsResponseException(cause: Throwable) : FusReportingException(cause.message, cause)
