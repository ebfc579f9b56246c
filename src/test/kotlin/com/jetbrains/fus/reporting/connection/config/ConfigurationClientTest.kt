/*
 * Checks the configuration clients produced by ConfigurationClientFactory. A local client parses
 * the configuration text and picks the version block whose majorBuildVersionBorders contain the
 * product version. A remote client builds its URL from a region template. A test client fetches
 * from an explicit URL served by ReportingServerStub. Whatever the source, any parse, lookup or
 * connection failure is expected to leave the client unreachable, with send disabled and empty or
 * null answers.
 */
package com.jetbrains.fus.reporting.connection.config

import com.jetbrains.fus.reporting.model.config.v4.ConfigurationReleaseFilter
import com.jetbrains.fus.reporting.model.http.StatsConnectionSettings
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.ReportingServerStub

class ConfigurationClientTest {
  private val settings = StatsConnectionSettings("test")

  @Test
  fun `local client picks the version whose borders hold the product version`() {
    // 2024.3.1 falls in the second block, whose range runs from 2024.3 inclusive up to 2025.1.
    val client = ConfigurationClientFactory.create(StringReader(CONFIG), "FUSC", "2024.3.1")
    assertTrue(client.isConfigurationReachable())
    assertTrue(client.isSendEnabled())
    assertEquals("http://new/send", client.provideSendEndpoint())
    assertEquals("http://new/dictionary", client.provideDictionaryEndpoint())
    assertEquals("http://new/metadata/", client.provideMetadataEndpoint())
    // The product URL is the metadata endpoint followed by the product code, and a given version
    // adds its own path segment before the file name.
    assertEquals("http://new/metadata/FUSC/events-scheme.json", client.provideMetadataProductUrl())
    assertEquals("http://new/metadata/FUSC/7/events-scheme.json", client.provideMetadataProductUrl(7))
    assertEquals(mapOf("dataThreshold" to "16000"), client.provideOptions())
    // The eap filter in this block runs from 10 to 5, and it is expected in neither list, while
    // the release filter is returned for the no-argument call.
    assertEquals(listOf(ConfigurationReleaseFilter("release", 0, 128)), client.provideReleaseFilters())
    assertEquals(emptyList<ConfigurationReleaseFilter>(), client.provideReleaseFilters("eap"))
  }

  @Test
  fun `borders compare versions part by part and leave the upper border out`() {
    // 2024.2.10 is below the 2024.3 lower border of the second block, so the first block applies
    // and both of its filters come back.
    val old = ConfigurationClientFactory.create(StringReader(CONFIG), "FUSC", "2024.2.10")
    assertEquals("http://old/send", old.provideSendEndpoint())
    assertEquals(listOf("eap", "release"), old.provideReleaseFilters().map { it.releaseType })
    // 2023.9 lies below every block, and 2025.1 equals the last upper border, which is excluded,
    // so neither version finds a block.
    assertFalse(ConfigurationClientFactory.create(StringReader(CONFIG), "FUSC", "2023.9").isConfigurationReachable())
    assertFalse(ConfigurationClientFactory.create(StringReader(CONFIG), "FUSC", "2025.1").isConfigurationReachable())
  }

  @Test
  fun `unparsable local text is not reachable`() {
    // Parsing fails, so the client is expected to report unreachable and give empty options and a
    // null endpoint instead of throwing.
    val client = ConfigurationClientFactory.create(StringReader("{ not json"), "FUSC", "2024.3")
    assertFalse(client.isConfigurationReachable())
    assertFalse(client.isSendEnabled())
    assertEquals(emptyMap<String, String>(), client.provideOptions())
    assertNull(client.provideSendEndpoint())
  }

  @Test
  fun `remote client builds the region url`() {
    // The boolean selects the test variant, which is expected to prefix the service name with
    // "test/" inside the template of the given region.
    val release = ConfigurationClientFactory.create("FUS", "FUSC", "1.0", false, settings) as RemoteConfigurationClient
    val test = ConfigurationClientFactory.create("FUS", "FUSC", "1.0", true, settings, RegionCode.CN) as RemoteConfigurationClient
    assertEquals(String.format(RegionCode.ALL.eventLogSettingsURLTemplate, "FUS", "FUSC"), release.provideConfigUrl())
    assertEquals(String.format(RegionCode.CN.eventLogSettingsURLTemplate, "test/FUS", "FUSC"), test.provideConfigUrl())
  }

  @Test
  fun `test client reads the configuration from the server`(@TempDir dir: Path) {
    // The stub serves files from dir: config.json is valid, broken.json is not JSON, and
    // missing.json does not exist.
    Files.writeString(dir.resolve("config.json"), CONFIG)
    Files.writeString(dir.resolve("broken.json"), "<html>")
    ReportingServerStub(dir, dir.resolve("received")).use { server ->
      fun client(path: String) = ConfigurationClientFactory.createTest(
        "FUS", "FUSC", "2024.3", connectionSettings = settings, configUrl = server.url + path)
      assertEquals("http://new/send", client("config.json").provideSendEndpoint())
      assertFalse(client("missing.json").isConfigurationReachable())
      assertFalse(client("broken.json").isConfigurationReachable())
    }
    // Nothing is expected to answer on port 1, so a connection failure must also yield an
    // unreachable client.
    assertFalse(ConfigurationClientFactory.createTest(
      "FUS", "FUSC", "2024.3", connectionSettings = settings, configUrl = "http://localhost:1/config.json").isConfigurationReachable())
  }

  companion object {
    /**
     * Two version blocks that meet at 2024.3, so a version's position relative to that border
     * decides which endpoints and filters apply.
     */
    const val CONFIG = """
      {
        "productCode": "FUSC",
        "versions": [
          {
            "majorBuildVersionBorders": { "from": "2024.1", "to": "2024.3" },
            "releaseFilters": [ { "releaseType": "eap", "from": 0, "to": 256 }, { "releaseType": "release", "from": 0, "to": 64 } ],
            "endpoints": { "send": "http://old/send" }
          },
          {
            "majorBuildVersionBorders": { "from": "2024.3", "to": "2025.1" },
            "releaseFilters": [ { "releaseType": "release", "from": 0, "to": 128 }, { "releaseType": "eap", "from": 10, "to": 5 } ],
            "endpoints": { "send": "http://new/send", "dictionary": "http://new/dictionary", "metadata": "http://new/metadata/" },
            "options": { "dataThreshold": "16000" }
          }
        ]
      }
    """
  }
}
