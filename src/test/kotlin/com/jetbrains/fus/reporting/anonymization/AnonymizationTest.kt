/*
 * Tests LogAnonymizer in client and server modes, EventLogAnonymizer on whole reports, and
 * SimpleFieldsToAnonymizeStorage. Each output is compared with AnonymizerUtil.anonymize under the
 * salt "salt", plus the mode marker.
 */
package com.jetbrains.fus.reporting.anonymization

import com.jetbrains.fus.reporting.model.exceptions.FusReportingException
import com.jetbrains.fus.reporting.model.lion4.FusRecorder
import com.jetbrains.fus.reporting.model.lion4.FusReport
import com.jetbrains.fus.reporting.model.lion4.LogEvent
import com.jetbrains.fus.reporting.model.lion4.LogEventAction
import com.jetbrains.fus.reporting.model.lion4.LogEventGroup
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import com.jetbrains.fus.reporting.serialization.FusKotlinSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AnonymizationTest {
  /**
   * Expected hash without a marker; each assertion appends #C or #S itself.
   */
  private fun hash(value: String) = AnonymizerUtil.anonymize("salt", value)

  /**
   * The given entries go into the actions group. A second group with no id is always added, and
   * its event x and field y are never looked up.
   */
  private fun descriptors(fields: String) = FusKotlinSerializer().fromJson(
    """{"groups": [{"id": "actions", "anonymized_fields": [$fields]}, {"anonymized_fields": [{"event": "x", "fields": ["y"]}]}]}""",
    EventGroupRemoteDescriptors::class)

  @Test
  fun `client mode hashes marked values in strings, lists and nested maps`() {
    val anonymizer = LogAnonymizer("salt".toByteArray(), LogAnonymizer.Mode.CLIENT)
    // Client mode appends #C to the hash.
    assertEquals(hash("alice") + "#C", anonymizer.anonymize("alice"))
    // A blank string comes back unchanged.
    assertEquals(" ", anonymizer.anonymize(" "))
    // Nulls in a marked list stay null, and the number 5 is hashed as the string "5".
    assertEquals(listOf(hash("a") + "#C", null, hash("5") + "#C"), anonymizer.anonymizeValue("ids", listOf("a", null, 5), setOf("ids")))
    // A nested field is marked by its dotted path m.user; unmarked keys in the map keep their
    // value.
    assertEquals(mapOf("user" to hash("bob") + "#C", "lang" to "en"),
                 anonymizer.anonymizeValue("m", mapOf("user" to "bob", "lang" to "en"), setOf("m.user")))
    // An unmarked value is not hashed, yet it still comes back as a string.
    assertEquals("5", anonymizer.anonymizeValue("count", 5, setOf("other")))
  }

  @Test
  fun `server mode hashes client-hashed values again under both markers`() {
    val anonymizer = LogAnonymizer("salt".toByteArray(), LogAnonymizer.Mode.SERVER)
    assertEquals(hash("alice") + "#S", anonymizer.anonymize("alice"))
    // A value already ending in #C is hashed without its marker and gets both markers, #C#S.
    assertEquals(hash("abc") + "#C#S", anonymizer.anonymize("abc#C"))
  }

  @Test
  fun `an empty salt is refused`() {
    // Construction with an empty salt throws FusReportingException.
    assertThrows<FusReportingException> { LogAnonymizer(ByteArray(0)) }
  }

  @Test
  fun `event log anonymizer hashes session, ids but skipped ones, and the metadata's fields`() {
    // device is exempt among the ids, and only event invoked of group actions has user marked.
    val storage = SimpleFieldsToAnonymizeStorage(descriptors("""{"event": "invoked", "fields": ["user"]}"""), setOf("device"))
    val event = LogEvent(FusRecorder("FUS", 1), "FUSC", mapOf("device" to "d1", "user" to "u1"), false, 1, "1.0", "s1",
                         LogEventGroup("actions", 1), 3, LogEventAction("invoked", mapOf("user" to "alice", "lang" to "en"), 2))
    val other = event.copy(event = LogEventAction("opened", mapOf("user" to "alice")))
    // The destructuring follows report order: invoked first, then opened.
    val (anonymized, untouched) = EventLogAnonymizer(storage, "salt".toByteArray()).anonymize(FusReport(listOf(event, other))).events
    assertEquals(hash("s1") + "#C", anonymized.session)
    // device stays d1; only user is hashed.
    assertEquals(mapOf("device" to "d1", "user" to hash("u1") + "#C"), anonymized.ids)
    // Only the marked data field is hashed, and the merged count 2 is kept.
    assertEquals(LogEventAction("invoked", mapOf("user" to hash("alice") + "#C", "lang" to "en"), 2), anonymized.event)
    // opened has no marked fields, so its action is left as it was.
    assertEquals(other.event, untouched.event)
  }

  @Test
  fun `fields to anonymize are looked up by group and event and replaced on update`() {
    // An entry without fields yields an empty set, and so does an unknown group.
    val storage = SimpleFieldsToAnonymizeStorage(descriptors("""{"event": "invoked", "fields": ["user", "path"]}, {"event": "opened"}"""))
    assertEquals(setOf("user", "path"), storage.getFieldsToAnonymize("actions", "invoked"))
    assertEquals(emptySet<String>(), storage.getFieldsToAnonymize("actions", "opened"))
    assertEquals(emptySet<String>(), storage.getFieldsToAnonymize("other", "invoked"))
    // update replaces the whole mapping rather than merging, so invoked loses its fields.
    storage.update(descriptors("""{"event": "opened", "fields": ["file"]}"""))
    assertEquals(emptySet<String>(), storage.getFieldsToAnonymize("actions", "invoked"))
    assertEquals(setOf("file"), storage.getFieldsToAnonymize("actions", "opened"))
  }
}
