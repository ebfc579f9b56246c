package com.jetbrains.fus.reporting.defaults.dispatcher

import com.jetbrains.fus.reporting.FileStorage
import com.jetbrains.fus.reporting.FileStorageMode

/**
 * Represents information about logs file that will be deleted and caused by [cause].
 *
 * @property ageMs - age of file at the time of deletion ([UNKNOWN_AGE_MS] if the creation time can't be read from the file name).
 * @property queuedMs - time in millis since the file was last modified.
 * @property fileSizeBytes - size of file in bytes.
 */
data class DeletedInformation(val cause: LogsFileDeleteCause, val ageMs: Long, val queuedMs: Long, val fileSizeBytes: Long, val buildType: EventLogBuildType) {
  companion object {
    const val UNKNOWN_AGE_MS: Long = -1L

    private fun ageMs(now: Long, fileName: String): Long {
      val creationEpochMillis = EventLogFile.getCreationEpochMillis(fileName)
      // A negative creation time means the time could not be read, so age is reported as -1 rather
      // than a large bogus value.
      return if (creationEpochMillis < 0L) UNKNOWN_AGE_MS else now - creationEpochMillis
    }
  }

  /**
   * Derives the fields from the file: queued time is now minus last modification, and the size
   * comes from opening the file for reading and closing it afterwards.
   */
  constructor(cause: LogsFileDeleteCause,
              now: Long, fileName: String, fileStorage: FileStorage, buildType: EventLogBuildType) :
    this(cause, ageMs(now, fileName), now - with(PersistentQueue) { fileStorage.lastModified(fileName) }, fileStorage.openFileHandle(fileName, FileStorageMode.READ).use { it.length() }, buildType)
}
