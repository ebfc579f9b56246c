package com.jetbrains.fus.reporting.model.config.v4

/**
 * Product versions from (inclusive) to (exclusive); a missing border leaves that side open.
 * Versions are compared part by part, numerically where both parts are numbers: "2024.10" > "2024.9".
 */
data class ConfigurationMajorBuildVersionBorders(val from: String?, val to: String?) {
  fun contains(version: String): Boolean =
    (from == null || compareVersions(version, from) >= 0) && (to == null || compareVersions(version, to) < 0)

  private fun compareVersions(first: String, second: String): Int {
    val firstParts = first.split('.')
    val secondParts = second.split('.')
    for (i in 0 until maxOf(firstParts.size, secondParts.size)) {
      // A missing part counts as "0", so "2024.1" equals "2024.1.0".
      val a = firstParts.getOrElse(i) { "0" }
      val b = secondParts.getOrElse(i) { "0" }
      val aNumber = a.toIntOrNull()
      val bNumber = b.toIntOrNull()
      // If either part is not a number, both compare as text, so "9a" sorts after "10a".
      val result = if (aNumber != null && bNumber != null) aNumber.compareTo(bNumber) else a.compareTo(b)
      if (result != 0) return result
    }
    return 0
  }
}
