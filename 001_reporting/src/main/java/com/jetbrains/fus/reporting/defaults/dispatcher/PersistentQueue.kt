package com.jetbrains.fus.reporting.defaults.dispatcher

import com.jetbrains.fus.reporting.FileStorage
import com.jetbrains.fus.reporting.FusJsonSerializer
import com.jetbrains.fus.reporting.FusLoggerFactory
import com.jetbrains.fus.reporting.MessageBus
import com.jetbrains.fus.reporting.Topic
import kotlin.reflect.KClass
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes

val ACTIVE_EVENT_LOG_FILE_NAME_TOPIC = Topic<String>("active.event.log.file", String::class)

/**
 * Pair::class has no type arguments, so the cast is unchecked; publishers must send Pair<Long,
 * Int>.
 */
@Suppress("UNCHECKED_CAST")
val LOGS_FILE_METRICS_CALCULATED_TOPIC = Topic<Pair<Long, Int>>(
  "logs.file.metrics.calculated",
  Pair::class as KClass<Pair<Long, Int>>
)

val LOGS_FILE_DELETED: Topic<DeletedInformation> = Topic(
  "logs.file.deleted",
  DeletedInformation::class
)

/**
 * Reified E provides the KClass passed as clazz, so callers do not pass a class argument.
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
    fileRotationPeriod = fileRotationPeriod,
    clazz = E::class,
    buildType = buildType,
    maxFileSize = maxFileBytes,
    retentionPeriod = retentionPeriod
  )
}
