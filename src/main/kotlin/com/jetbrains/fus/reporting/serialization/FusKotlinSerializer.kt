/*
 * Converts between the client's model classes and JSON with kotlinx.serialization, always going
 * through a serializable twin class. Writing wraps a model object into its twin and encodes it;
 * reading decodes into the twin and calls unwrap(). Both directions share one Json setup. Dispatch
 * is by exact type: toJson uses is-checks on the object, fromJson compares the requested KClass,
 * and any other type throws IllegalArgumentException. The v4 configuration has its own reader
 * because it is not among the fromJson types.
 */
package com.jetbrains.fus.reporting.serialization

import com.jetbrains.fus.reporting.FusJsonSerializer
import com.jetbrains.fus.reporting.model.config.v4.Configuration
import com.jetbrains.fus.reporting.model.dictionaries.RemoteDictionaryList
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport
import com.jetbrains.fus.reporting.model.lion4.FusReport
import com.jetbrains.fus.reporting.model.lion4.LogEvent
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import com.jetbrains.fus.reporting.serialization.serializable.config.v4.ConfigurationSerializable
import com.jetbrains.fus.reporting.serialization.serializable.lion3.ValidatedFusReportSerializable
import com.jetbrains.fus.reporting.serialization.serializable.lion3.wrap
import com.jetbrains.fus.reporting.serialization.serializable.lion4.FusReportSerializable
import com.jetbrains.fus.reporting.serialization.serializable.lion4.LogEventSerializable
import com.jetbrains.fus.reporting.serialization.serializable.lion4.wrap
import com.jetbrains.fus.reporting.serialization.serializable.metadata.EventGroupRemoteDescriptorsSerializable
import kotlin.reflect.KClass
import kotlinx.serialization.json.Json
import com.jetbrains.fus.reporting.model.lion3.LogEvent as LegacyLogEvent
import com.jetbrains.fus.reporting.serialization.serializable.lion3.LogEventSerializable as LegacyLogEventSerializable

/**
 * Reads the client's JSON through the serialization.serializable classes and their unwrap(), and writes the
 * reports and events through the same classes, so what it writes it reads back equal.
 */
class FusKotlinSerializer : FusJsonSerializer {
  /**
   * Unknown keys are skipped, so extra keys in server JSON do not fail a read.
   */
  private val json = Json {
    ignoreUnknownKeys = true
    // Null properties are left out when writing, and missing nullable keys read as null.
    explicitNulls = false
    // Defaults such as count 1 or state false are always written, so the output holds every key.
    encodeDefaults = true
  }
  /**
   * Inherits every setting of json and only adds indentation, so pretty and compact output hold
   * the same keys.
   */
  private val prettyJson = Json(json) { prettyPrint = true }

  /**
   * Not an override, so callers need this concrete class to read a v4 configuration.
   */
  fun deserializeConfigurationV4(text: String): Configuration =
    json.decodeFromString(ConfigurationSerializable.serializer(), text).unwrap()

  override fun toJson(obj: Any?, isPretty: Boolean): String {
    val format = if (isPretty) prettyJson else json
    // Both LogEvent classes are listed because their names clash, so the lion3 one is imported as
    // LegacyLogEvent. A null obj falls through to else, and the message then reads null.
    return when (obj) {
      is FusReport -> format.encodeToString(FusReportSerializable.serializer(), obj.wrap())
      is LogEvent -> format.encodeToString(LogEventSerializable.serializer(), obj.wrap())
      is ValidatedFusReport -> format.encodeToString(ValidatedFusReportSerializable.serializer(), obj.wrap())
      is LegacyLogEvent -> format.encodeToString(LegacyLogEventSerializable.serializer(), obj.wrap())
      else -> throw IllegalArgumentException("Can't write ${obj?.let { it::class.qualifiedName }} as JSON")
    }
  }

  /**
   * Class callers are routed to the KClass overload.
   */
  override fun <T : Any> fromJson(json: String, clazz: Class<T>): T = fromJson(json, clazz.kotlin)

  override fun <T : Any> fromJson(json: String, clazz: KClass<T>): T {
    // KClass values are compared by equality, so only these exact classes match; a subclass falls
    // through to else.
    val value: Any = when (clazz) {
      EventGroupRemoteDescriptors::class ->
        this.json.decodeFromString(EventGroupRemoteDescriptorsSerializable.serializer(), json).unwrap()
      // RemoteDictionaryList is itself @Serializable, so it needs no twin class or unwrap.
      RemoteDictionaryList::class -> this.json.decodeFromString(RemoteDictionaryList.serializer(), json)
      FusReport::class -> this.json.decodeFromString(FusReportSerializable.serializer(), json).unwrap()
      LogEvent::class -> this.json.decodeFromString(LogEventSerializable.serializer(), json).unwrap()
      ValidatedFusReport::class -> this.json.decodeFromString(ValidatedFusReportSerializable.serializer(), json).unwrap()
      LegacyLogEvent::class -> this.json.decodeFromString(LegacyLogEventSerializable.serializer(), json).unwrap()
      else -> throw IllegalArgumentException("Can't read ${clazz.qualifiedName} from JSON")
    }
    // Erasure leaves the cast unchecked; each branch yields an instance of the class it matched.
    @Suppress("UNCHECKED_CAST")
    return value as T
  }
}
