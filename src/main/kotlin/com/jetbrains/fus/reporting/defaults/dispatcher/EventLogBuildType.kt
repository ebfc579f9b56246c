package com.jetbrains.fus.reporting.defaults.dispatcher

/**
 * Build type, identified by its text.
 */
enum class EventLogBuildType(val text: String) {
  /**
   * Early-Access Program.
   */
  EAP("eap"),

  /**
   * Stable build, the counterpart of EAP. Matching uses the lowercase text values.
   */
  RELEASE("release"),

  /**
   * No ability to determine the valid choice.
   */
  UNKNOWN("unknown"),

  /**
   * Covers more than one type.
   */
  ALL("all")
}
