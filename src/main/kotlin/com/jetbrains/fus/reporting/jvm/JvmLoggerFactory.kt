package com.jetbrains.fus.reporting.jvm

import com.jetbrains.fus.reporting.FusLoggerFactory
import com.jetbrains.fus.reporting.Logger

/**
 * Loggers that print info to the standard output and errors to the standard error, with the logger's short name.
 */
class JvmLoggerFactory : FusLoggerFactory {
  override fun getLogger(name: String): Logger = object : Logger {
    // Only the part after the last dot is printed: "a.b.Sender" shows as [Sender], and a name
    // without dots stays whole.
    private val shortName = name.substringAfterLast('.')

    override fun info(message: String) = println("[$shortName] $message")

    override fun error(message: String) = System.err.println("[$shortName] ERROR $message")
  }
}
