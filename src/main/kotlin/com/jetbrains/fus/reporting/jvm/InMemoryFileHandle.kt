/*
 * Keeps each file's bytes as an array in a map shared with its storage, keyed by path. Reads index
 * into the stored array, and each write replaces the entry with a new array that holds the old
 * bytes followed by the new ones.
 */
package com.jetbrains.fus.reporting.jvm

import com.jetbrains.fus.reporting.FileHandle
import com.jetbrains.fus.reporting.FileStorageMode
import java.io.ByteArrayOutputStream
import kotlin.math.min

internal class InMemoryFileHandle(private val path: String, private val mode: FileStorageMode, private val files: MutableMap<String, ByteArray>) : FileHandle {
  override val name = path

  override fun close() {
  }

  fun exists(): Boolean {
    return files.containsKey(path)
  }

  /**
   * The getter stores an empty array when the path is absent, so calling length() or readAll() on
   * a missing file makes exists() return true afterwards.
   */
  private val buffer: ByteArray
    get() = files.getOrPut(path) { ByteArray(0) }
  
  override fun length(): Long = buffer.size.toLong()

  fun readAll(): ByteArray = buffer.copyOf(buffer.size)

  fun read(index: Int, dstBuffer: ByteArray): ByteArray {
    if (!exists() || index >= buffer.size) {
      throw IndexOutOfBoundsException("Index $index is out of bounds for file $path with size ${buffer.size}")
    }
    // Only the remaining bytes are copied. With a file of size 10, index 8 and a 4-byte
    // destination, 2 bytes are copied and the destination's last 2 bytes stay as they were.
    val bytesToCopy = min(dstBuffer.size, buffer.size - index)
    System.arraycopy(buffer, index, dstBuffer, 0, bytesToCopy)
    return dstBuffer
  }

  fun read(index: Int): Byte {
    if (!exists() || index >= buffer.size) {
      throw IndexOutOfBoundsException("Index $index is out of bounds for file $path with size ${buffer.size}")
    }
    return buffer[index]
  }

  override fun write(bytes: ByteArray) {
    // error() throws IllegalStateException, so a read-only handle stores nothing.
    if (mode == FileStorageMode.READ) {
      error("Cannot write to file opened in read-only mode")
    }

    val currentBytes = if (exists()) buffer else ByteArray(0)

    val outputStream = ByteArrayOutputStream()
    outputStream.write(currentBytes)
    outputStream.write(bytes)
    files[path] = outputStream.toByteArray()
  }

}
