/*
 * Group of a lion3 event; its version is a string.
 */
package com.jetbrains.fus.reporting.model.lion3

data class LogEventGroup(val id: String, val version: String)
