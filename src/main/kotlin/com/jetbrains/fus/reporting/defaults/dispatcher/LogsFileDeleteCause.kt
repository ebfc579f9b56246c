/*
 * Gives PersistentQueue's reason for deleting a log file: expired, sent, or rejected after an
 * exception.
 */
package com.jetbrains.fus.reporting.defaults.dispatcher

enum class LogsFileDeleteCause {
  AGE, SEND_SUCCESS, SEND_REJECTED
}
