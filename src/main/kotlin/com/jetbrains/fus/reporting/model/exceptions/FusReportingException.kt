/*
 * Base runtime exception for reporting failures; the cause is optional.
 */
package com.jetbrains.fus.reporting.model.exceptions

open class FusReportingException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)
