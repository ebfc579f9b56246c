package com.jetbrains.fus.reporting.model.http

/**
 * Settings of the requests made to the statistics endpoints.
 */
data class StatsConnectionSettings(val userAgent: String)
