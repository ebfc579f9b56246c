/*
 * Stand-in for the event log's dictionary storage, outside classes that can't be had here: written from their callers.
 */
package com.intellij.internal.statistic.eventLog.validator

import com.jetbrains.fus.reporting.FileStorage
import java.util.concurrent.ConcurrentHashMap

/**
 * Named dictionaries of values that {dictionary#NAME} rules accept.
 */
interface DictionaryStorage {
  fun updateDictionaryByName(name: String, content: ByteArray)
  fun getDictionaryByName(name: String): Set<String>?
}

/**
 * A dictionary is a text of one value a line. The dictionary updater hands every dictionary in, the cached and
 * bundled copies too, so the file storage is not read here.
 */
class SimpleDictionaryStorage(@Suppress("UNUSED_PARAMETER") fileStorage: FileStorage) : DictionaryStorage {
  private val dictionaries = ConcurrentHashMap<String, Set<String>>()

  override fun updateDictionaryByName(name: String, content: ByteArray) {
    dictionaries[name] = parse(content)
  }

  override fun getDictionaryByName(name: String): Set<String>? = dictionaries[name]

  private fun parse(content: ByteArray): Set<String> =
    content.toString(Charsets.UTF_8).lines().map { it.trim() }.filter { it.isNotEmpty() }.toSet()
}
