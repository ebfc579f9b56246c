/*
 * Stores events as JSON lines in rotating log files and hands them back one file at a time for
 * sending. enqueue appends to the single active file under writerMutex. When the next line would
 * push that file past maxFileBytes, enqueue first opens a fresh active file and afterwards purges
 * expired files under readerMutex. dequeue passes the oldest non-active file to the caller's
 * action, deletes the file on success or on any exception, and returns the delay before the next
 * attempt. Each log file has a .meta sidecar holding its timestamp, and file creation, rollover
 * and deletion are published on the message bus.
 */
package com.jetbrains.fus.reporting.defaults.dispatcher

import com.jetbrains.fus.reporting.FileStorage
import com.jetbrains.fus.reporting.FusJsonSerializer
import com.jetbrains.fus.reporting.FusLoggerFactory
import com.jetbrains.fus.reporting.Logger
import com.jetbrains.fus.reporting.MessageBus
import com.jetbrains.fus.reporting.Topic
import com.jetbrains.fus.reporting.defaults.retry.Retrier
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Carries the name of each newly created active file, published once at construction and again on
 * every rollover.
 */
val ACTIVE_EVENT_LOG_FILE_NAME_TOPIC = Topic<String>("active.event.log.file", String::class)

/**
 * The payload is the rolled-over file's byte length paired with the number of events written to
 * it; the cast is unchecked because Pair::class carries no type arguments.
 */
@Suppress("UNCHECKED_CAST")
val LOGS_FILE_METRICS_CALCULATED_TOPIC = Topic<Pair<Long, Int>>(
  "logs.file.metrics.calculated",
  Pair::class as KClass<Pair<Long, Int>>
)

/**
 * Published after a file is removed, but only when its DeletedInformation could be collected.
 */
val LOGS_FILE_DELETED: Topic<DeletedInformation> = Topic(
  "logs.file.deleted",
  DeletedInformation::class
)

/**
 * The reified E supplies eventClass, so callers never pass a KClass; fileRotationPeriod becomes
 * defaultDelay and retentionPeriod becomes maxFileAge.
 */
inline fun <reified E : Any> persistentQueue(
  messageBus: MessageBus,
  fileStorage: FileStorage,
  jsonSerializer: FusJsonSerializer,
  loggerFactory: FusLoggerFactory,
  fileRotationPeriod: Duration = 3.minutes,
  buildType: EventLogBuildType = EventLogBuildType.ALL,
  maxFileBytes: Long = 200 * 1024,
  retentionPeriod: Duration = 7.days,
): PersistentQueue<E> {
  return PersistentQueue(
    messageBus = messageBus,
    fileStorage = fileStorage,
    jsonSerializer = jsonSerializer,
    loggerFactory = loggerFactory,
    defaultDelay = fileRotationPeriod,
    eventClass = E::class,
    buildType = buildType,
    maxFileBytes = maxFileBytes,
    maxFileAge = retentionPeriod
  )
}

class PersistentQueue<E : Any>(
    private val messageBus: MessageBus,
    private val fileStorage: FileStorage,
    private val jsonSerializer: FusJsonSerializer,
    loggerFactory: FusLoggerFactory,
    override val defaultDelay: Duration,
    private val eventClass: KClass<E>,
    override val buildType: EventLogBuildType = EventLogBuildType.ALL,
    private val maxFileBytes: Long = 200 * 1024,
    private val maxFileAge: Duration = 7.toDuration(DurationUnit.DAYS),
) : EventQueue<E> {
    /**
     * Supplies the back-off delays returned by dequeue and is reset after every success or
     * rejection.
     */
    private val retrier = Retrier(defaultDelay)

    /**
     * Must be assigned before the first dequeue, or accessing it throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var sendInformationAggregator: SendInformationAggregator

    private val log: Logger = loggerFactory.getLogger(PersistentQueue::class.qualifiedName!!)

    /**
     * Serializes enqueue and rollover; close takes it before readerMutex, and enqueue releases it
     * before taking readerMutex, so the two locks are never acquired in opposite orders.
     */
    private val writerMutex = Mutex()
    /**
     * Guards file selection, reading, deletion and old-file cleanup so that cleanup cannot delete
     * the file dequeue is working on.
     */
    private val readerMutex = Mutex()

    /**
     * Creating the file here already publishes its name during construction.
     */
    private val activeEventLogFile = MutableStateFlow(createEventLogFile())
    private val closed = MutableStateFlow(false)

    // the actual value is set only when needed by dequeue()
    private var currentDequeueFile: String? = null

    // Number of events written to the active file since the last rollover.
    private var enqueueCount: Int = 0

    /**
     * Every new file is announced, including the one created at construction.
     */
    private fun createEventLogFile(): EventLogFile =
        EventLogFile.create(fileStorage, buildType, "event-log-data").also {
            messageBus.publish(ACTIVE_EVENT_LOG_FILE_NAME_TOPIC, it.file.name)
        }

    /**
     * Removes expired log files of this buildType, excluding the active file.
     */
    private fun cleanupOldFiles() {
        fileStorage.list("")
            .filter { it.endsWith(".log") }
            .filter { EventLogFile.getEventLogBuildType(it) == buildType }
            .filter { it != activeEventLogFile.value.file.name } // do not delete active file
            .let { logFiles ->
                val now = Instant.now().toEpochMilli()
                // A file with no readable .meta is stamped with the current time by lastModified,
                // so it survives another full maxFileAge.
                logFiles
                    .filter { fileStorage.lastModified(it) < now - maxFileAge.inWholeMilliseconds }
                    .forEach { eventLogFile ->
                        log.info("Deleting old event log file $eventLogFile")
                        // Collected before the delete below, while the file still exists in
                        // storage.
                        val deletedInformation = collectDeletedInformation(
                            LogsFileDeleteCause.AGE, now, eventLogFile
                        )
                        fileStorage.delete(eventLogFile)
                        publishLogsFileDeletedMessage(deletedInformation)
                        fileStorage.delete("$eventLogFile.meta")
                    }
            }
    }

    private fun collectDeletedInformation(
        cause: LogsFileDeleteCause,
        now: Long,
        eventLogFile: String,
    ) = try {
        DeletedInformation(
            cause,
            now,
            eventLogFile,
            fileStorage,
            buildType,
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        log.error(
            "Unable to collect deletion information for $eventLogFile: ${e.message}"
        )
        // assuming that no data was collected and due to that we pass on null
        null
    }

    private fun publishLogsFileDeletedMessage(deletedInformation: DeletedInformation?) =
        deletedInformation?.let { messageBus.publish(LOGS_FILE_DELETED, it) }

    override suspend fun enqueue(item: E) {
        try {
            // Serialization happens outside the lock, which keeps the critical section limited to
            // file I/O.
            val jsonLine = jsonSerializer.toJson(item, false) + "\n"
            val jsonLineBytes = jsonLine.toByteArray()

            val needToCleanOldFiles =
                writerMutex.withLock {
                    if (closed.value) {
                        log.error("PersistentQueue is already closed")
                        // Non-local return from the inline withLock releases the mutex and drops
                        // the item.
                        return
                    }
                    // Rollover runs before the write, so on overflow the incoming line becomes the
                    // first line of the new file.
                    rolloverIfNeeded(jsonLineBytes.size).also {
                        activeEventLogFile.value.file.write(jsonLineBytes)
                        enqueueCount++
                    }
                }

            // Cleanup runs only after a rollover and only after writerMutex is released, so a new
            // file never waits behind old-file deletion.
            if (needToCleanOldFiles) {
                readerMutex.withLock { cleanupOldFiles() }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, including a failed write, is logged and swallowed, and the item
            // is lost.
            log.error("Unable to enqueue item: ${e.message}")
        }
    }

    // Rollover does not require reading lock as there's a guarantee that there's only
    // one writer, so reading won't be interfered from outside.
    private fun rolloverIfNeeded(incomingBytes: Int): Boolean {
        val current = activeEventLogFile.value
        val active = current.file
        val fileLength = active.length()
        // An empty file never rolls over, so a single line larger than maxFileBytes is still
        // written.
        if (fileLength == 0L) return false

        // Example with the default 204800 bytes: a 204700-byte file receiving a 150-byte line
        // reaches 204850 and rolls over; a 50-byte line would not.
        if (fileLength + incomingBytes <= maxFileBytes) return false

        val newFile = activeEventLogFile.updateAndGet { createEventLogFile() }
        log.info("New active event log file: ${newFile.file.name}")
        log.info("Rolling over active event log file ${active.name}")

        // Stop writing into the rolled-over file.
        active.close()

        // enqueueCount still holds the count for the old file here; it is reset right after
        // publishing.
        messageBus.publish(
            LOGS_FILE_METRICS_CALCULATED_TOPIC,
            fileLength to enqueueCount
        )

        // reset counter
        enqueueCount = 0

        return true
    }

    override suspend fun dequeue(action: suspend (List<E>) -> Boolean): SendResult =
        readerMutex.withLock {
            // A file that failed to send stays selected, so the next call retries that same file
            // without re-listing storage.
            if (currentDequeueFile == null) {
                // With nothing to send, the result is SUCCESS after a freshly reset retrier delay.
                currentDequeueFile = selectNextFile()
                    ?: return nextTryAfter(SendResultType.SUCCESS, retrier.resetAndGetDelay())
            }

            val file = currentDequeueFile!!
            // Records each attempted file, including repeated attempts on the same file.
            sendInformationAggregator.addPath(file)
            return dequeueFile(file, action)
        }

    private suspend fun selectNextFile(): String? {
        return try {
            val activeName = activeEventLogFile.value.file.name
            // Excludes .meta sidecars and files of other build types; once closed, the active file
            // is included as well, so it can be drained.
            val logFiles = fileStorage.list("")
                .filter { !it.endsWith(".meta") }
                .filter { EventLogFile.getEventLogBuildType(it) == buildType }
                .filter {
                    // in normal state the active file should not be sent
                    closed.value || it != activeName
                }

            if (logFiles.isEmpty()) return null

            // Reports the number of candidate files as the total number of batches.
            sendInformationAggregator.setTotalAmountOfBatches(logFiles.size)

            // Oldest by .meta timestamp first; any file missing a sidecar gets one stamped with
            // now, which sorts it last.
            logFiles.minBy { fileStorage.lastModified(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.error("Unable to select next file: ${e.message}")
            // A listing failure is treated like an empty queue.
            null
        }
    }

    private suspend fun dequeueFile(
        file: String,
        action: suspend (List<E>) -> Boolean,
    ): SendResult {
        try {
            log.info("Dequeueing $file...")
            // A missing file yields an empty batch, which is still passed to action; filtering out
            // blank lines drops the empty string left after the trailing newline.
            val lines = fileStorage.read(file)?.toString(Charsets.UTF_8)?.lines() ?: emptyList()
            val batch = lines
                .filter { it.isNotBlank() }
                .map { jsonSerializer.fromJson(it, eventClass) }
            val success = action(batch)

            if (success) {
                log.info("Success: deleting $file")
                val deletedInformation = collectDeletedInformation(
                    LogsFileDeleteCause.SEND_SUCCESS,
                    Instant.now().toEpochMilli(),
                    file,
                )
                deleteEventLogFile(file, deletedInformation)
                retrier.resetAndGetDelay()
                // Zero delay lets the caller move straight on to the next file.
                return nextTryAfter(SendResultType.SUCCESS, Duration.ZERO)
            } else {
                log.error("Did not delete $file due to errors")
                // The file is kept and remains currentDequeueFile, and the retrier's retry delay
                // governs when the next attempt happens.
                return nextTryAfter(SendResultType.FAILURE, retrier.retryAndGetDelay())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.error("Failed to read $file: ${e.message}")
            log.error("Deleting $file")
            val deletedInformation = collectDeletedInformation(
                LogsFileDeleteCause.SEND_REJECTED,
                Instant.now().toEpochMilli(),
                file,
            )
            try {
                deleteEventLogFile(file, deletedInformation)
            } catch (e: Exception) {
                log.error("Unable to delete $file: ${e.message}")
            } finally {
                // Cleared even if deletion fails, so the next dequeue selects a file afresh.
                currentDequeueFile = null
            }

            retrier.resetAndGetDelay()

            return nextTryAfter(SendResultType.FAILURE, Duration.ZERO)
        }
    }

    /**
     * The log file is removed before its .meta, and the deletion message is published between the
     * two deletes.
     */
    private fun deleteEventLogFile(file: String, deletedInformation: DeletedInformation?) {
        fileStorage.delete(file)
        publishLogsFileDeletedMessage(deletedInformation)
        fileStorage.delete("$file.meta")
        currentDequeueFile = null
    }

    /**
     * Holding both locks waits for any in-progress enqueue and dequeue; a second call returns
     * without doing anything.
     */
    override suspend fun close() {
        try {
            writerMutex.withLock {
                readerMutex.withLock {
                    if (closed.value) return
                    closed.value = true

                    // After this, enqueue drops items, and selectNextFile will offer this file for
                    // sending.
                    activeEventLogFile.value.file.close()
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.error("Error while closing queue: ${e.message}")
        }
    }

    companion object {
        /**
         * Reads the sidecar as decimal epoch milliseconds; an unparsable sidecar is deleted and
         * rewritten, and a missing one is created, with the current time returned either way.
         */
        internal fun FileStorage.lastModified(file: String) = read("$file.meta")
            ?.let { meta ->
                try {
                    meta.toString(Charsets.UTF_8).toLong()
                } catch (e: Exception) {
                    delete("$file.meta")
                    writeFallbackMetaFile(file)
                }
            }
            ?: writeFallbackMetaFile(file)

        /**
         * Also returns the timestamp it wrote, so the caller treats the file as modified just now.
         */
        private fun FileStorage.writeFallbackMetaFile(file: String): Long {
            val now = Instant.now().toEpochMilli()
            write("$file.meta", now.toString().toByteArray())
            return now
        }
    }
}
