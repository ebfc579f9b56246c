/*
 * Holds every file as a byte array in one map keyed by path. Handles from openFileHandle share
 * that map, so their appends are visible to read(), exists() and list().
 */
package com.jetbrains.fus.reporting.jvm

import com.jetbrains.fus.reporting.FileHandle
import com.jetbrains.fus.reporting.FileStorage
import com.jetbrains.fus.reporting.FileStorageMode

class InMemoryJvmFileStorage : FileStorage {
  private val files = mutableMapOf<String, ByteArray>()

  override fun openFileHandle(path: String, mode: FileStorageMode): FileHandle {
    return InMemoryFileHandle(path, mode, files)
  }

  override fun read(path: String): ByteArray? {
    // A copy is returned, so a caller's changes don't reach the stored bytes; an absent path gives
    // null.
    return files[path]?.copyOf(files[path]!!.size)
  }

  override fun write(path: String, content: ByteArray) {
    files[path] = content.copyOf(content.size)
  }

  override fun exists(path: String): Boolean {
    return files.containsKey(path)
  }

  override fun list(path: String): List<String> {
    // This is a plain prefix match on keys, so "a" also matches "ab/x", and full keys are
    // returned.
    return files.keys.filter { it.startsWith(path) }
  }

  override fun delete(path: String) {
    files.remove(path)
  }
}
