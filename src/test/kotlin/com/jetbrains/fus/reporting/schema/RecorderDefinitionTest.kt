/*
 * Checks how RecorderDefinition builds a lion4 LogEvent. Ids, system data and client data come
 * from the registered providers and from the dynamic fields passed to logEvent, and the bucket is
 * derived from the ids. Required fields without a value are expected to become "MISSING", while
 * optional ones are dropped. A dynamic value fills a field only when it was made with that same
 * field definition.
 */
package com.jetbrains.fus.reporting.schema

import com.jetbrains.fus.reporting.model.lion4.FusRecorder
import com.jetbrains.fus.reporting.model.lion4.LogEventAction
import com.jetbrains.fus.reporting.model.lion4.LogEventGroup
import com.jetbrains.fus.reporting.model.userIdToBucket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RecorderDefinitionTest {
  /**
   * userId and orgId use an empty regexp and "hash", while the other fields accept lowercase
   * letters.
   */
  private val userId = StringEventField.ValidatedByRegexp("userId", "", "hash")
  private val orgId = StringEventField.ValidatedByRegexp("orgId", "", "hash")
  private val os = StringEventField.ValidatedByRegexp("os", "[a-z]+", "")
  private val plan = StringEventField.ValidatedByRegexp("plan", "[a-z]+", "")
  private val theme = StringEventField.ValidatedByRegexp("theme", "[a-z]+", "")

  /**
   * device has a fixed provider. userId and orgId are optional, while os and plan are required and
   * theme is optional.
   */
  private fun recorder() = RecorderDefinition(FusRecorder("FUS", 2)).apply {
    registerId("device", required = true) { "device-1" }
    registerId(userId, required = false)
    registerId(orgId, required = false)
    registerSystemData(os, required = true)
    registerClientData(plan, required = true)
    registerClientData(theme, required = false)
  }

  private fun log(dynamicFields: List<EventPair<String>>?) = recorder().logEvent(
    "FUSC", internal = true, time = 5, build = "1.0", session = "s1",
    group = LogEventGroup("actions", 3), event = LogEventAction("invoked"), dynamicFields = dynamicFields)

  @Test
  fun `builds a log event from providers and dynamic fields`() {
    // userId and the device go to ids, os to system_data and plan to client_data. The bucket is
    // expected to come from the userId value.
    val event = log(listOf(EventPair(userId, "u-42"), EventPair(os, "linux"), EventPair(plan, "pro")))
    assertEquals(FusRecorder("FUS", 2), event.recorder)
    assertEquals("FUSC", event.product)
    assertEquals(mapOf("device" to "device-1", "userId" to "u-42"), event.ids)
    assertEquals(mapOf("os" to "linux"), event.system_data)
    assertEquals(mapOf("plan" to "pro"), event.client_data)
    assertEquals(userIdToBucket("u-42"), event.bucket)
    assertEquals(LogEventGroup("actions", 3), event.group)
  }

  @Test
  fun `required fields without a value are MISSING and optional ones are dropped`() {
    // With no dynamic fields, the unset optional ids are dropped and the required os and plan
    // become "MISSING".
    val event = log(null)
    assertEquals(mapOf("device" to "device-1"), event.ids)
    assertEquals(mapOf("os" to "MISSING"), event.system_data)
    assertEquals(mapOf("plan" to "MISSING"), event.client_data)
  }

  @Test
  fun `bucket comes from userId, else orgId, else 0`() {
    // userId wins even when orgId is listed first. Without either, the bucket comes from the
    // string "0".
    assertEquals(userIdToBucket("u-1"), log(listOf(EventPair(orgId, "o-1"), EventPair(userId, "u-1"))).bucket)
    assertEquals(userIdToBucket("o-1"), log(listOf(EventPair(orgId, "o-1"))).bucket)
    assertEquals(userIdToBucket("0"), log(emptyList()).bucket)
  }

  @Test
  fun `a dynamic value fills only the field it was made for`() {
    // This field has the same name "os" but is a different definition, so its value is ignored and
    // the registered os stays MISSING.
    val otherOs = StringEventField.ValidatedByRegexp("os", "[0-9]+", "")
    assertEquals(mapOf("os" to "MISSING"), log(listOf(EventPair(otherOs, "42"))).system_data)
  }
}
