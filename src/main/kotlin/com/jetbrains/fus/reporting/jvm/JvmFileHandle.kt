/*
 * Gives append-only writes and random-access reads over one file on disk. Writes go through a
 * RandomAccessFile opened in the requested mode. Reads use a read-only memory map of the file,
 * created lazily on the first read.
 */
package com.jetbrains.fus.reporting.jvm

import com.jetbrains.fus.reporting.FileHandle
import com.jetbrains.fus.reporting.FileStorageMode
import java.io.RandomAccessFile
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Path
import kotlin.io.path.name

class JvmFileHandle(private val path: Path, mode: FileStorageMode) : FileHandle {

  private val randomAccessFile = RandomAccessFile(path.toFile(), mode.toRandomAccessString())
  private val channel: FileChannel by lazy { randomAccessFile.channel }
  /**
   * The mapping covers the length the file has at first access and is not remapped afterwards.
   */
  private val memoryMapped: MappedByteBuffer by lazy { channel.map(FileChannel.MapMode.READ_ONLY, 0, length()) }

  override val name: String = path.name

  override fun close() {
    channel.close()
  }

  fun exists(): Boolean = path.toFile().exists()

  override fun length(): Long = randomAccessFile.length()

  fun readAll(): ByteArray {
    val file = path.toFile()
    return file.readBytes()
  }

  /**
   * Fills all of dstBuffer from index onward; the mapped buffer throws IndexOutOfBoundsException
   * if that runs past the mapped length.
   */
  fun read(index: Int, dstBuffer: ByteArray): ByteArray {
    val length = dstBuffer.size
    for (i in 0 until length) {
      dstBuffer[i] = memoryMapped.get(index + i)
    }
    return dstBuffer
  }

  fun read(index: Int): Byte {
    return memoryMapped.get(index)
  }

  override fun write(bytes: ByteArray) {
    // Seeking to the current length makes every write an append.
    randomAccessFile.seek(randomAccessFile.length())
    randomAccessFile.write(bytes)
  }

  companion object {
    private fun FileStorageMode.toRandomAccessString(): String {
      // These are RandomAccessFile modes: "r" fails when the file is missing, the "rw" family
      // creates it, "rwd" syncs content on each write and "rws" syncs metadata as well.
      return when (this) {
        FileStorageMode.READ -> "r"
        FileStorageMode.READ_WRITE -> "rw"
        FileStorageMode.READ_WRITE_SYNC_CONTENT -> "rwd"
        FileStorageMode.READ_WRITE_SYNC_CONTENT_AND_METADATA -> "rws"
      }
    }
  }
}
