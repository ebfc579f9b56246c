package com.jetbrains.fus.reporting

import com.jetbrains.fus.reporting.connection.config.ConfigurationClient

/**
 * The remote configuration of the product: where reports, metadata and dictionaries are.
 */
interface RemoteConfig : FusComponent, ConfigurationClient {
  /**
   * The URLs reports are sent to and dictionaries are read from, both taken from the remote
   * configuration.
   */
  val sendUrl: String
  val dictionaryUrl: String
  fun getMetadataUrl(): String
  /** Reads the configuration again; true when it could be read. */
  fun update(): Boolean
  /** Keeps the configuration updated until cancelled. */
  suspend fun scheduleUpdate()
}
