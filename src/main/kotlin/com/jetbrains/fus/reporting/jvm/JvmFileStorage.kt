/*
 * Maps the storage operations onto files under workingDir, resolving each given path against it.
 * Writes are staged in a temporary file and then moved over the target. Reads turn any failure
 * into null, and handles are JvmFileHandle instances on the resolved path.
 */
package com.jetbrains.fus.reporting.jvm

import com.jetbrains.fus.reporting.FileHandle
import com.jetbrains.fus.reporting.FileStorage
import com.jetbrains.fus.reporting.FileStorageMode
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.stream.Collectors
import kotlin.io.path.relativeTo

class JvmFileStorage(val workingDir: Path) : FileStorage {

  override fun openFileHandle(path: String, mode: FileStorageMode): FileHandle {
    val resolved = workingDir.resolve(path)
    return JvmFileHandle(resolved, mode)
  }

  override fun read(path: String): ByteArray? {
    return try {
      Files.readAllBytes(workingDir.resolve(path))
    } catch (e: Exception) {
      null
    }
  }

  override fun write(path: String, content: ByteArray) {
    val resolved = workingDir.resolve(path)
    Files.createDirectories(resolved.parent)
    // The temp file sits in the target's directory, e.g. "events.log" gets
    // "events.log.<random>.tmp". This keeps the move within one file system, so readers don't see
    // a partly written target.
    val tmpFile = Files.createTempFile(resolved.parent, "${resolved.fileName}.", ".tmp")
    try {
      Files.write(tmpFile, content, StandardOpenOption.CREATE)
      try {
        Files.move(tmpFile, resolved, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
      }
      catch (e: AtomicMoveNotSupportedException) {
        Files.move(tmpFile, resolved, StandardCopyOption.REPLACE_EXISTING)
      }
    }
    catch (e: Throwable) {
      // On any failure the temp file is removed so it does not linger, and the error is rethrown.
      Files.deleteIfExists(tmpFile)
      throw e
    }
  }

  override fun exists(path: String): Boolean {
    return Files.exists(workingDir.resolve(path))
  }

  override fun list(path: String): List<String> {
    val dir = workingDir.resolve(path)
    // A file path is returned as given. A directory is walked recursively and yields its regular
    // files relative to it, so "logs" holding logs/a/b.txt gives "a/b.txt".
    if (Files.isRegularFile(dir)) {
      return listOf(path)
    }
    return Files.walk(dir).use { paths ->
      paths.filter { Files.isRegularFile(it) }
        .map { it.relativeTo(dir).toString() }
        .collect(Collectors.toList())
    }
  }

  override fun delete(path: String) {
    val resolved = workingDir.resolve(path)
    Files.deleteIfExists(resolved)
  }

  override fun mkdirs(path: String) {
    val resolved = workingDir.resolve(path)
    // Only the parent directories of the resolved path are created: "a/b/c" creates a/b, not c.
    Files.createDirectories(resolved.parent)
  }
}
