package com.jetbrains.fus.reporting.configuration

import com.jetbrains.fus.reporting.model.config.v4.Configuration
import com.jetbrains.fus.reporting.model.config.v4.ConfigurationVersion
import com.jetbrains.fus.reporting.serialization.FusKotlinSerializer

import java.io.Reader

/**
 * Used to read configuration from local file.
 *
 * @param reader - reader for the configuration text.
 * @param productCode - tracked product code to read configuration for.
 * @param productVersion - tracked product version to read configuration for.
 */
class LocalConfigurationClient(
  private val reader: Reader,
  override val productCode: String,
  private val productVersion: String,
) : ConfigurationClient {

  private var cachedConfiguration: Configuration? = null
  private var isRead = false

  /**
   * Declared after the two fields above so their initializers run first; parsing happens once,
   * during construction.
   */
  override val configurationVersion: ConfigurationVersion? = loadConfiguration()

  private fun loadConfiguration(): ConfigurationVersion? {
    try {
      if (cachedConfiguration == null && isRead.not()) {
        // Set before parsing, so a failed read is not retried and the reader is consumed only
        // once.
        isRead = true
        cachedConfiguration = FusKotlinSerializer().deserializeConfigurationV4(reader.readText())
      }

      return cachedConfiguration?.findProductVersion(productVersion)
    } catch (e: Exception) {
      // Any failure yields null, so the client reports unreachable.
      println("Exception: ${e.message}. Stack trace: ${e.stackTraceToString()}.")
      return null
    }
  }
}
