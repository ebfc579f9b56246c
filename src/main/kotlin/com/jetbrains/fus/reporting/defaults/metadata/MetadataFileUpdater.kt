package com.jetbrains.fus.reporting.defaults.metadata

import com.intellij.internal.statistic.eventLog.connection.metadata.EventLogBuildParser
import com.intellij.internal.statistic.eventLog.validator.DictionaryStorage
import com.intellij.internal.statistic.eventLog.validator.rules.utils.UtilRuleProducer
import com.jetbrains.fus.reporting.FileStorage
import com.jetbrains.fus.reporting.FusHttpClient
import com.jetbrains.fus.reporting.FusJsonSerializer
import com.jetbrains.fus.reporting.FusLoggerFactory
import com.jetbrains.fus.reporting.LoadError
import com.jetbrains.fus.reporting.LoadErrorType
import com.jetbrains.fus.reporting.Logger
import com.jetbrains.fus.reporting.MessageBus
import com.jetbrains.fus.reporting.METADATA_LOADED_TOPIC
import com.jetbrains.fus.reporting.METADATA_LOAD_FAILED_TOPIC
import com.jetbrains.fus.reporting.METADATA_UPDATED_TOPIC
import com.jetbrains.fus.reporting.METADATA_UPDATE_FAILED_TOPIC
import com.jetbrains.fus.reporting.RemoteConfig
import com.jetbrains.fus.reporting.client.CompositeMetadataStorage
import com.jetbrains.fus.reporting.defaults.MetadataUpdateDelay
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import kotlin.time.Duration
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps an in-memory CompositeMetadataStorage in step with the events-scheme.json metadata. It is
 * seeded from a bundled or cached copy at startup and refreshed from the remote metadata URL on
 * each update() call, and it announces each outcome on the message bus.
 */
class MetadataFileUpdater<T : Comparable<T>>(
    private val messageBus: MessageBus,
    loggerFactory: FusLoggerFactory,
    httpClient: FusHttpClient,
    fileStorage: FileStorage,
    remoteConfig: RemoteConfig,
    private val bundledFileStorage: FileStorage?,
    private val jsonSerializer: FusJsonSerializer,
    metadataUpdateDelay: MetadataUpdateDelay,
    private val buildParser: EventLogBuildParser<T>,
    private val dictionaryStorage: DictionaryStorage,
    private val excludedFields: List<String>,
    private val utilRulesProducer: UtilRuleProducer,
    private val skipAnonymizationIds: Set<String>
) : AbstractMetadataFileUpdater(
    loggerFactory = loggerFactory,
    httpClient = httpClient,
    fileStorage = fileStorage,
    remoteConfig = remoteConfig,
    metadataUpdateDelay = metadataUpdateDelay
) {
    /**
     * qualifiedName is non-null for a named class like this one, so the !! cannot throw here.
     */
    private val log: Logger = loggerFactory.getLogger(MetadataFileUpdater::class.qualifiedName!!)

    /**
     * Shared by initializeMetadataStorage and update, so the two never interleave while creating
     * or replacing the storage or reassigning metadataUrl.
     */
    private val mutex = Mutex()

    // Fields assigned via update functions
    private lateinit var metadataUrl: String
    /**
     * Stays null until the first successfully parsed descriptors arrive; from then on the same
     * instance is updated in place rather than replaced.
     */
    var compositeMetadataStorage: CompositeMetadataStorage<T>? = null

    fun isCompositeMetadataStorageInitialized(): Boolean = compositeMetadataStorage != null

    /**
     * Initializes the metadata storage and publishes relevant topics:[METADATA_LOADED_TOPIC], [METADATA_LOAD_FAILED_TOPIC]
     */
    suspend fun initializeMetadataStorage(): Unit = mutex.withLock {
        // On failure this returns null and has already published a PARSING failure, so the else
        // branch below publishes a second, LOADING failure for the same attempt.
        val metadataDescriptors = initializeMetadata()
        // A non-null result is the descriptors' version; it can still be null when the storage was
        // built but the descriptors carry no version.
        val buildNumber = createOrUpdateMetadataStorage(metadataDescriptors)
        if (buildNumber != null) {
            log.info("Metadata storage initialized with version: $buildNumber")
            messageBus.publish(METADATA_LOADED_TOPIC, buildNumber)
        } else {
            log.info("Failed to initialize metadata storage")
            messageBus.publish(METADATA_LOAD_FAILED_TOPIC, LoadError(LoadErrorType.LOADING, -1))
        }
    }

    /**
     * Updates metadata and publishes relevant topics: [METADATA_UPDATED_TOPIC], [METADATA_LOADED_TOPIC], [METADATA_UPDATE_FAILED_TOPIC]
     */
    suspend fun update(): Pair<Boolean, Duration> = mutex.withLock {
        try {
            // Must run before updatedMetadata, because getNewestMetadata reads the lateinit
            // metadataUrl that this assigns.
            updateRemoteConfig()
            val (newestMetadata, cacheWasUsed, error) = updatedMetadata()
            if (error != null) {
                log.info("Metadata update completed with error")
                // The first value reports success and the second is the delay until the next
                // attempt; failures take the retrier's next backoff delay.
                return (false to retrier.retry().delay)
            }
            val buildNumber = createOrUpdateMetadataStorage(newestMetadata)
            // Fresh content is announced as an update even without a version ("UNKNOWN"); cached
            // content re-announces a load only when it has a version, and otherwise publishes
            // nothing.
            if (!cacheWasUsed) {
                log.info("Metadata updated to version: $buildNumber")
                messageBus.publish(METADATA_UPDATED_TOPIC, buildNumber ?: "UNKNOWN")
            } else if  (buildNumber != null) {
                log.info("Metadata is up to date")
                messageBus.publish(METADATA_LOADED_TOPIC, buildNumber)
            }
            return (true to retrier.reset().delay)
        } catch (e: Exception) {
            log.info("Update failed: ${e.message}")
            return (false to retrier.retry().delay)
        }
    }

    private fun updateRemoteConfig() {
        log.info("Updating remote configuration...")
        // The URL is re-read on every update, so a changed remote configuration takes effect on
        // the next fetch.
        metadataUrl = safeCallRemoteConfig { it.getMetadataUrl() }
    }

    /**
     * Returns null without touching the storage when there are no descriptors, so a failed load
     * keeps the previous metadata in use.
     */
    private fun createOrUpdateMetadataStorage(metadataDescriptors: EventGroupRemoteDescriptors?): String? {
        if (metadataDescriptors == null) return null
        val storage = compositeMetadataStorage
        if (storage == null) {
            compositeMetadataStorage = CompositeMetadataStorage(
                descriptors = metadataDescriptors,
                buildParser = buildParser,
                excludedFields = excludedFields,
                utilRulesProducer = utilRulesProducer,
                skipAnonymizationIds = skipAnonymizationIds,
                dictionaryStorage = dictionaryStorage
            )
        } else {
            storage.update(metadataDescriptors)
        }
        return metadataDescriptors.version
    }

    private fun initializeMetadata(): EventGroupRemoteDescriptors? {
        return try {
            // A missing file makes !! throw a NullPointerException, which is caught below and
            // reported as a PARSING failure like malformed JSON.
            parseMetadata(jsonSerializer, getNewestMetadataBundledOrCached()!!)
        } catch (e: Exception) {
            log.info("Failed to initialize metadata: ${e.message}")
            messageBus.publish(METADATA_LOAD_FAILED_TOPIC, LoadError(LoadErrorType.PARSING, -1))
            null
        }
    }

    private fun parseMetadata(serializer: FusJsonSerializer, json: String): EventGroupRemoteDescriptors =
        serializer.fromJson(
            json,
            EventGroupRemoteDescriptors::class.java
        )

    /**
     * Only reachable after updateRemoteConfig has assigned metadataUrl; called earlier it would
     * throw UninitializedPropertyAccessException.
     */
    private fun getNewestMetadata() = getNewestFile("events-scheme.json", metadataUrl)

    private fun getNewestMetadataBundledOrCached(): String? {
        // The bundled copy's last-modified time is passed for comparison and defaults to 0 when
        // there is no bundled storage or it has no time; the supplier yields the bundled text
        // paired with -1.
        return getNewestFile(
            "events-scheme.json",
            "BUNDLED",
            otherLastModified = bundledFileStorage?.getLastModified("events-scheme.json") ?: 0
        ) { bundledFileStorage?.read("events-scheme.json")?.let { String(it) } to -1 }.content
    }

    private fun updatedMetadata(): UpdateResult {
        log.info("Updating metadata...")
        // Network or storage exceptions are reported as LOADING with status -1, while a response
        // without a body reports its actual status code below.
        val newestMetadataResult: MetadataFile = try {
            getNewestMetadata()
        } catch (e: Exception) {
            log.info("Failed to retrieve metadata: ${e.message}")
            messageBus.publish(METADATA_UPDATE_FAILED_TOPIC, LoadError(LoadErrorType.LOADING, -1))
            return UpdateResult(null, false, e)
        }
        return newestMetadataResult.run {
            if (content == null) {
                log.info("Failed to retrieve metadata: status code = $statusCode")
                messageBus.publish(METADATA_UPDATE_FAILED_TOPIC, LoadError(LoadErrorType.LOADING, statusCode))
                UpdateResult(null, false, Exception("Failed to retrieve metadata: status code = $statusCode"))
            } else {
                try {
                    // cacheWasUsed is carried through so update() can tell fresh content from a
                    // cached copy; parse errors become PARSING failures with -1.
                    UpdateResult(parseMetadata(jsonSerializer, content), cacheWasUsed)
                } catch (e: Exception) {
                    log.info("Failed to parse metadata: ${e.message}")
                    messageBus.publish(METADATA_UPDATE_FAILED_TOPIC, LoadError(LoadErrorType.PARSING, -1))
                    UpdateResult(null, false, e)
                }
            }

        }
    }

    /**
     * exception is set for every failure, a missing body included; update() treats a non-null
     * exception as the sole reason to retry.
     */
    private data class UpdateResult(val data: EventGroupRemoteDescriptors?, val cacheWasUsed: Boolean, val exception: Exception? = null)
}
