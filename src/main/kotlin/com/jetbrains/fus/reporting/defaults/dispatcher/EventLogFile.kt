package com.jetbrains.fus.reporting.defaults.dispatcher

import com.jetbrains.fus.reporting.FileHandle
import com.jetbrains.fus.reporting.FileStorage
import com.jetbrains.fus.reporting.FileStorageMode
import java.util.UUID

/**
 * A file of queued events, named PREFIX_BUILDTYPE_CREATIONMILLIS_ID.log; its .meta file holds its timestamp.
 */
class EventLogFile(val file: FileHandle) {
  companion object {
    /**
     * Anchored only at the end, so the prefix may be anything. Group 1 is the build type text and
     * group 2 the creation millis; "p_eap_42_0f.log" gives eap and 42.
     */
    private val NAME = Regex("""_(eap|release|unknown|all)_(\d+)_[0-9a-f]+\.log$""")

    fun create(fileStorage: FileStorage, buildType: EventLogBuildType, prefix: String): EventLogFile {
      val now = System.currentTimeMillis()
      // The hyphens are removed because the id must match [0-9a-f]+ in NAME; UUID text is
      // lowercase hex.
      val name = "${prefix}_${buildType.text}_${now}_${UUID.randomUUID().toString().replace("-", "")}.log"
      // The meta file holds the creation millis as text and is written before the log file is
      // opened.
      fileStorage.write("$name.meta", now.toString().toByteArray())
      return EventLogFile(fileStorage.openFileHandle(name, FileStorageMode.READ_WRITE))
    }

    /** Null when the name is not one of an event log file. */
    fun getEventLogBuildType(fileName: String): EventLogBuildType? =
      NAME.find(fileName)?.let { match -> EventLogBuildType.entries.first { it.text == match.groupValues[1] } }

    /** -1 when the name is not one of an event log file. */
    fun getCreationEpochMillis(fileName: String): Long = NAME.find(fileName)?.groupValues?.get(2)?.toLongOrNull() ?: -1L
  }
}
