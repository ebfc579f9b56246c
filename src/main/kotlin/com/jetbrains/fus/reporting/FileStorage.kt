package com.jetbrains.fus.reporting

enum class FileStorageMode { READ, READ_WRITE, READ_WRITE_SYNC_CONTENT, READ_WRITE_SYNC_CONTENT_AND_METADATA }

/**
 * An open file that is written by appending.
 */
interface FileHandle : AutoCloseable {
  val name: String
  /**
   * The length is in bytes and grows with each append through write.
   */
  fun length(): Long
  fun write(bytes: ByteArray)
}

/**
 * Files under a root, addressed by relative paths.
 */
interface FileStorage : FusComponent {
  fun openFileHandle(path: String, mode: FileStorageMode): FileHandle
  /** The content, or null when the file can't be read. */
  fun read(path: String): ByteArray?
  /** Replaces the content. */
  fun write(path: String, content: ByteArray)
  fun exists(path: String): Boolean
  /** The paths of the files below path. */
  fun list(path: String): List<String>
  fun delete(path: String)
  /**
   * Does nothing by default, for storages that need no directories created before writing.
   */
  fun mkdirs(path: String) {}
}
