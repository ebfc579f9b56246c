package com.jetbrains.fus.reporting

import kotlin.reflect.KClass

/**
 * An event as it was queued, with the id and data of the event before the dispatcher's extensions ran.
 */
data class FusEvent(val event: Any, val eventId: String, val data: Map<String, Any>)

enum class LoadErrorType { UNKNOWN_IO, LOADING, PARSING }

/**
 * statusCode is the HTTP status of the failed download, or -1 when there was none.
 */
data class LoadError(val type: LoadErrorType, val statusCode: Int)

data class DictionaryUpdate(val name: String, val lastModified: Long)

/**
 * Listeners get each queued event as a FusEvent, with its id and data from before the dispatcher's
 * extensions ran.
 */
val RAW_EVENT_TOPIC = Topic("raw.event", FusEvent::class)

/** The version of the metadata loaded from the bundled or cached copy, or found unchanged on the server. */
val METADATA_LOADED_TOPIC = Topic("metadata.loaded", String::class)
/** The version of the metadata downloaded from the server. */
val METADATA_UPDATED_TOPIC = Topic("metadata.updated", String::class)
/**
 * Load failures and update failures are separate topics that carry the same LoadError payload.
 */
val METADATA_LOAD_FAILED_TOPIC = Topic("metadata.load.failed", LoadError::class)
val METADATA_UPDATE_FAILED_TOPIC = Topic("metadata.update.failed", LoadError::class)

val DICTIONARY_LOADED_TOPIC = Topic("dictionary.loaded", DictionaryUpdate::class)
val DICTIONARY_UPDATED_TOPIC = Topic("dictionary.updated", DictionaryUpdate::class)
val DICTIONARY_LOAD_FAILED_TOPIC = Topic("dictionary.load.failed", LoadError::class)
val DICTIONARY_UPDATE_FAILED_TOPIC = Topic("dictionary.update.failed", LoadError::class)
/**
 * Failures of the dictionary list are published apart from failures of a single dictionary, so
 * listeners can tell them apart.
 */
val DICTIONARY_LIST_LOAD_FAILED_TOPIC = Topic("dictionary.list.load.failed", LoadError::class)
val DICTIONARY_LIST_UPDATE_FAILED_TOPIC = Topic("dictionary.list.update.failed", LoadError::class)

/** The options of the remote configuration, after each successful update. */
@Suppress("UNCHECKED_CAST")
val REMOTE_CONFIG_OPTIONS_UPDATED = Topic("remote.config.options.updated", Map::class as KClass<Map<String, String>>)
