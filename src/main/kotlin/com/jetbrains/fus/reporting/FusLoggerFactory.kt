/*
 * Hands out named loggers for info and error messages; the reified helper names each logger after
 * its class.
 */
package com.jetbrains.fus.reporting

interface Logger {
  fun info(message: String)
  fun error(message: String)
}

interface FusLoggerFactory : FusComponent {
  fun getLogger(name: String): Logger
}

inline fun <reified T> FusLoggerFactory.getLogger(): Logger = getLogger(T::class.qualifiedName!!)
