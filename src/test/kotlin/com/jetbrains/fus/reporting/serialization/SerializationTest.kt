/*
 * Checks JSON handling of the configuration and report models. FusKotlinSerializer decodes
 * configuration v4, and the lion4 and lion3 Serializable classes decode reports and then unwrap
 * into model types. FusGsonSerializer writes lion3 reports that the Kotlin decoder must read back
 * to an equal report.
 */
package com.jetbrains.fus.reporting.serialization

import com.jetbrains.fus.reporting.lion3.FusGsonSerializer
import com.jetbrains.fus.reporting.model.config.v4.ConfigurationMajorBuildVersionBorders
import com.jetbrains.fus.reporting.model.lion3.LogEventAction as LegacyLogEventAction
import com.jetbrains.fus.reporting.model.lion3.LogEventGroup as LegacyLogEventGroup
import com.jetbrains.fus.reporting.model.lion3.LogEvent as LegacyLogEvent
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport
import com.jetbrains.fus.reporting.model.lion4.FusRecorder
import com.jetbrains.fus.reporting.model.lion4.LogEventAction
import com.jetbrains.fus.reporting.model.lion4.LogEventGroup
import com.jetbrains.fus.reporting.serialization.serializable.lion3.ValidatedFusReportSerializable
import com.jetbrains.fus.reporting.serialization.serializable.lion4.FusReportSerializable
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SerializationTest {
  /**
   * ignoreUnknownKeys skips extra properties, and with explicitNulls off a missing nullable
   * property decodes as null.
   */
  private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

  @Test
  fun `configuration v4 keeps absent sections null`() {
    // The unknown key must be skipped, the missing "to" becomes null, and the empty second version
    // has every section null.
    val configuration = FusKotlinSerializer().deserializeConfigurationV4(
      """{"productCode": "FUSC", "versions": [{"majorBuildVersionBorders": {"from": "1.0"}, "unknown": 1}, {}]}""")
    assertEquals("FUSC", configuration.productCode)
    val (first, second) = configuration.versions!!
    assertEquals(ConfigurationMajorBuildVersionBorders("1.0", null), first.majorBuildVersionBorders)
    assertNull(first.releaseFilters)
    assertNull(first.endpoints)
    assertNull(second.majorBuildVersionBorders)
    assertNull(second.options)
    assertNull(FusKotlinSerializer().deserializeConfigurationV4("{}").versions)
  }

  @Test
  fun `lion4 report decodes into the model`() {
    // Data values are expected to decode by their JSON form: 5 becomes an Int and 5000000000 a
    // Long because it exceeds the Int range. 0.5 becomes a Double, nested arrays and objects
    // become lists and maps, and the null "gone" entry is dropped. The absent client_data becomes
    // an empty map.
    val report = json.decodeFromString(FusReportSerializable.serializer(), """
      {"events": [{"recorder": {"id": "FUS", "version": 2}, "product": "FUSC", "ids": {"device": "d1"}, "internal": false,
        "time": 1700000000000, "build": "1.0", "session": "s1", "group": {"id": "actions", "version": 3, "state": true},
        "bucket": 17, "event": {"id": "invoked", "count": 2,
          "data": {"name": "open", "size": 5, "ratio": 0.5, "big": 5000000000, "on": true, "list": ["a", 1], "map": {"k": "v"}, "gone": null}},
        "system_data": {"os": "linux"}}]}
    """).unwrap()
    val event = report.events.single()
    assertEquals(FusRecorder("FUS", 2), event.recorder)
    assertEquals(LogEventGroup("actions", 3, true), event.group)
    assertEquals(17, event.bucket)
    assertEquals(LogEventAction("invoked", mapOf("name" to "open", "size" to 5, "ratio" to 0.5, "big" to 5000000000L,
      "on" to true, "list" to listOf("a", 1), "map" to mapOf("k" to "v")), 2), event.event)
    assertEquals(mapOf("os" to "linux"), event.system_data)
    assertEquals(emptyMap<String, Any>(), event.client_data)
  }

  @Test
  fun `lion3 report decodes into the model`() {
    // lion3 keeps bucket and group version as strings and reads the recorder version from
    // "recorder_version". The absent internal flag is expected to decode as false.
    val report = json.decodeFromString(ValidatedFusReportSerializable.serializer(), """
      {"product": "FUSC", "device": "d1", "recorder": "FUS", "records": [{"events": [
        {"session": "s1", "build": "1.0", "bucket": "3", "time": 5, "group": {"id": "actions", "version": "2"},
         "recorder_version": "4", "event": {"id": "invoked", "state": true, "data": {"n": [1, {"k": "v"}]}, "count": 3}}]}]}
    """).unwrap()
    assertEquals(ValidatedFusReport("FUSC", "d1", "FUS", false, listOf(ValidatedFusRecord(listOf(
      LegacyLogEvent("s1", "1.0", "3", 5, LegacyLogEventGroup("actions", "2"), "4",
        LegacyLogEventAction("invoked", true, mapOf("n" to listOf(1, mapOf("k" to "v"))), 3)))))), report)
  }

  @Test
  fun `gson writes the lion3 report with recorder_version`() {
    val report = ValidatedFusReport("FUSC", "d1", "FUS", true, listOf(ValidatedFusRecord(listOf(
      LegacyLogEvent("s1", "1.0", "3", 5, LegacyLogEventGroup("actions", "2"), "4", LegacyLogEventAction("invoked"))))))
    val text = FusGsonSerializer.serialize(report)
    // The Gson output must use the snake-case key so that the Kotlin decoder reads it back into an
    // equal report.
    assertTrue(text.contains("\"recorder_version\":\"4\""), text)
    val decoded = json.decodeFromString(ValidatedFusReportSerializable.serializer(), text).unwrap()
    assertEquals(report, decoded)
  }
}
