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
 * A dictionary is a text of one value a line. One that was not updated yet is read from dictionaries/NAME in the
 * file storage.
 */
class SimpleDictionaryStorage(private val fileStorage: FileStorage) : DictionaryStorage {
  private val dictionaries = ConcurrentHashMap<String, Set<String>>()

  override fun updateDictionaryByName(name: String, content: ByteArray) {
    dictionaries[name] = parse(content)
  }

  override fun getDictionaryByName(name: String): Set<String>? =
    dictionaries[name] ?: fileStorage.read("dictionaries/$name")?.let(::parse)

  private fun parse(content: ByteArray): Set<String> =
    content.toString(Charsets.UTF_8).lines().map { it.trim() }.filter { it.isNotEmpty() }.toSet()
}
