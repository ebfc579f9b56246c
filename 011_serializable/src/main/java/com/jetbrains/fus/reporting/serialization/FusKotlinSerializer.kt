package com.jetbrains.fus.reporting.serialization

import com.jetbrains.fus.reporting.model.config.v4.Configuration
import com.jetbrains.fus.reporting.serialization.serializable.config.v4.ConfigurationSerializable
import kotlinx.serialization.json.Json

/**
 * Reads the client's JSON through the serialization.serializable classes and their unwrap().
 */
class FusKotlinSerializer {
  private val json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
  }

  fun deserializeConfigurationV4(text: String): Configuration =
    json.decodeFromString(ConfigurationSerializable.serializer(), text).unwrap()
}
