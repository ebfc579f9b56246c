package com.jetbrains.fus.reporting.defaults.dispatcher

import com.jetbrains.fus.reporting.FileStorage
import com.jetbrains.fus.reporting.FusJsonSerializer
import com.jetbrains.fus.reporting.FusLoggerFactory
import com.jetbrains.fus.reporting.MessageBus
import com.jetbrains.fus.reporting.defaults.retry.Retrier
import java.time.Instant
import kotlin.reflect.KClass
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [PersistentQueue] is an [EventQueue] implementation
 * that is backed by a file storage and a message bus.
 * The queue is used to store and manage event log files,
 * with specific configurations for file size, age, and build type.
 *
 * @param E The type of events stored in the queue.
 * @property messageBus The message bus for event communication.
 * @property fileStorage The storage system for saving event log files.
 * @property jsonSerializer The JSON serializer for converting objects to JSON.
 * @property loggerFactory The logger factory used for logging.
 * @property defaultDelay The default delay between log dequeue operations.
 * @property eventClass The class of the events stored in the queue.
 * @property buildType The specific type of build for the event log, defaults to [EventLogBuildType.ALL].
 * @property maxFileBytes The maximum size of the event log file in bytes, defaults to 200KB.
 * @property maxFileAge The maximum age of the event log file, defaults to 7 days.
 */
class PersistentQueue<E : Any>(
  private val messageBus: MessageBus,
  private val fileStorage: FileStorage,
  private val jsonSerializer: FusJsonSerializer,
  loggerFactory: FusLoggerFactory,
  override val defaultDelay: Duration,
  private val eventClass: KClass<E>,
  private val buildType: EventLogBuildType = EventLogBuildType.ALL,
  private val maxFileBytes: Long = 200 * 1024L,
  private val maxFileAge: Duration = 7.days,
) : EventQueue<E> {
  private val log = loggerFactory.getLogger(PersistentQueue::class.qualifiedName!!)
  private val retrier = Retrier(defaultDelay)

  private val writerMutex = Mutex()
  private val readerMutex = Mutex()

  private val activeEventLogFile = MutableStateFlow(createEventLogFile())
  private val closed = MutableStateFlow(false)

  /**
   * Receives the paths being dequeued and the total amount of batches.
   */
  override lateinit var sendInformationAggregator: SendInformationAggregator

  /**
   * Creates a new event log file with the specified [buildType].
   */
  private fun createEventLogFile(): EventLogFile {
    val file = EventLogFile.create(fileStorage, buildType, "event-log-data")
    // Every new active file name is published, including the first one created when the queue is
    // constructed.
    messageBus.publish(ACTIVE_EVENT_LOG_FILE_NAME_TOPIC, file.file.name)
    return file
  }

  /**
   * Returns the last modified timestamp of a file.
   */
  private fun lastModified(storage: FileStorage, file: String): Long {
    val lastModifiedMetaFile = storage.read("${file}.meta")
    return lastModifiedMetaFile?.let {
      // An unparsable timestamp is replaced with the current time, which also restarts that file's
      // age for cleanup.
      try {
        String(it).toLong()
      }
      catch (e: Exception) {
        fileStorage.delete("${file}.meta")
        writeFallbackMetaFile(file)
      }
    } ?: writeFallbackMetaFile(file)
  }

  /**
   * Writes a fallback last modified timestamp for a file.
   */
  private fun writeFallbackMetaFile(file: String): Long {
    val timestamp = Instant.now().toEpochMilli()
    fileStorage.write("${file}.meta", timestamp.toString().toByteArray())
    return timestamp
  }

  /**
   * Deletes old event log files that are older than the specified [maxFileAge].
   */
  private fun cleanupOldFiles() {
    val files = fileStorage.list("")
      .filter { it.endsWith(".log") }
      .filter { EventLogFile.getEventLogBuildType(it) == buildType }
      .filter { it != activeEventLogFile.value.file.name }
    val now = Instant.now().toEpochMilli()
    // With the 7-day default a file is removed once its timestamp is more than 604,800,000 ms
    // before now.
    val oldFiles = files.filter { file -> lastModified(fileStorage, file) < (now - maxFileAge.inWholeMilliseconds) }
    for (oldFile in oldFiles) {
      log.info("Deleting old event log file $oldFile")
      fileStorage.delete(oldFile)
      fileStorage.delete("${oldFile}.meta")
    }
  }

  override suspend fun enqueue(item: E) {
    // One JSON object per line; dequeueFile splits on lines and skips blank ones.
    val data = (jsonSerializer.toJson(item, false) + "\n").toByteArray()
    val rolledOver = writerMutex.withLock {
      // After close the event is dropped and only logged, because the active file is already
      // closed.
      if (closed.value) {
        log.error("PersistentQueue is already closed")
        return
      }
      // Rollover is checked before writing, so the new event goes to the fresh file and the full
      // one is closed without it.
      val rolledOver = rolloverIfNeeded(data.size)
      activeEventLogFile.value.file.write(data)

      rolledOver
    }

    // Cleanup runs outside writerMutex, holding only readerMutex, so it cannot delete a file that
    // dequeue is reading, and it does not block enqueue.
    if (rolledOver) {
      readerMutex.withLock {
        cleanupOldFiles()
      }
    }
  }

  /**
   * Rolls over the active event log file if it exceeds the [maxFileBytes] size.
   */
  private fun rolloverIfNeeded(incomingBytes: Int): Boolean {
    val current = activeEventLogFile.value
    val currentSize = current.file.length()
    // An empty file is never rolled over, so a single event larger than maxFileBytes still gets
    // written to a fresh file instead of forcing a rollover on every enqueue.
    if (currentSize != 0L && currentSize + incomingBytes > maxFileBytes) {
      log.info("Rolling over active event log file ${current.file.name}")
      current.file.close()
      val new = activeEventLogFile.updateAndGet { createEventLogFile() }
      log.info("New active event log file: ${new.file.name}")
      return true
    }
    return false
  }

  override suspend fun dequeue(action: suspend (List<E>) -> Boolean): SendResult {
    readerMutex.withLock {
      // Continue the previous dequeue operation if there is an unfinished file.
      val currentFile = currentDequeueFile
      if (currentFile == null) {
        val nextFile = selectNextFile() ?: return nextTryAfter(SendResultType.SUCCESS, retrier.resetAndGetDelay())
        currentDequeueFile = nextFile
      }
      sendInformationAggregator.addPath(currentDequeueFile!!)
      return dequeueFile(currentDequeueFile!!, action)
    }
  }

  /**
   * Selects the next event log file to be dequeued.
   * If there are multiple active log files, we choose using a simple heuristic - 'the one with the oldest timestamp wins'.
   */
  private suspend fun selectNextFile(): String? {
    val activeFileName = activeEventLogFile.value.file.name
    val allFiles = fileStorage.list("")
      .filterNot { it.endsWith(".meta") }
      .filter { EventLogFile.getEventLogBuildType(it) == buildType }
      .filter {
        // While the queue is open the file still being written is skipped; after close it is
        // included so its events can be drained.
        closed.value || it != activeFileName
      }
    if (allFiles.isEmpty()) {
      return null
    }
    sendInformationAggregator.setTotalAmountOfBatches(allFiles.size)
    // The oldest .meta timestamp wins; a file with no readable timestamp gets one for the current
    // time and so sorts last.
    return allFiles.minBy { lastModified(fileStorage, it) }
  }

  /**
   * Name withstanding, what we call here a 'file' is more of a 'batch of events'.
   */
  private suspend fun dequeueFile(file: String, action: suspend (List<E>) -> Boolean): SendResult {
    try {
      log.info("Dequeueing $file...")
      val events = fileStorage.read(file)
        ?.let { String(it) }
        ?.lines()
        .orEmpty()
        .filter { it.isNotBlank() }
        .map { jsonSerializer.fromJson<E>(it, eventClass) }
      val actionResult = action(events)
      if (actionResult) {
        log.info("Success: deleting $file")
        deleteEventLogFile(file)
        // Success resets the backoff so the next failure starts from the initial delay again.
        retrier.resetAndGetDelay()
        return nextTryAfter(SendResultType.SUCCESS, Duration.ZERO)
      } else {
        log.error("Did not delete $file due to errors")
        // The file is kept and the delay grows with each consecutive failure.
        return nextTryAfter(SendResultType.FAILURE, retrier.retryAndGetDelay())
      }
    } catch (e: Exception) {
      log.error("Failed to read $file: ${e.message}")
      log.error("Deleting $file")
      deleteEventLogFile(file)
      retrier.resetAndGetDelay()
      return nextTryAfter(SendResultType.FAILURE, Duration.ZERO)
    }
  }

  /**
   * Deletes an event log file from the file storage.
   */
  private fun deleteEventLogFile(file: String) {
    fileStorage.delete(file)
    fileStorage.delete("${file}.meta")
    currentDequeueFile = null
  }

  override suspend fun close() {
    // Locks are taken writer first, then reader, so close waits for a running enqueue and a
    // running dequeue to finish.
    writerMutex.withLock {
      readerMutex.withLock {
        // A second close returns here without closing the active file again.
        if (closed.value) {
          return
        }

        closed.update { true }
        activeEventLogFile.value.file.close()
      }
    }
  }

  /**
   * The currently being dequeued file.
   */
  private var currentDequeueFile: String? = null
}
