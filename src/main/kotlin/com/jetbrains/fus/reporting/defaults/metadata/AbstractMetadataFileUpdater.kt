/*
 * Keeps local copies of metadata files current by comparing a timestamp stored beside each file
 * with one from the server or another source. getNewestFile reads the stored timestamp and returns
 * the cached text while it is still current. Otherwise it calls the source and writes the new
 * content and timestamp back to storage. safeCallRemoteConfig turns any remote-configuration
 * exception into an empty string.
 */
package com.jetbrains.fus.reporting.defaults.metadata

import com.jetbrains.fus.reporting.FileStorage
import com.jetbrains.fus.reporting.FusHttpClient
import com.jetbrains.fus.reporting.FusLoggerFactory
import com.jetbrains.fus.reporting.RemoteConfig
import com.jetbrains.fus.reporting.defaults.MetadataUpdateDelay
import com.jetbrains.fus.reporting.defaults.retry.Retrier

abstract class AbstractMetadataFileUpdater(
  loggerFactory: FusLoggerFactory,
  private val httpClient: FusHttpClient,
  private val fileStorage: FileStorage,
  protected val remoteConfig: RemoteConfig,
  metadataUpdateDelay: MetadataUpdateDelay,
) {
  private val log = loggerFactory.getLogger(AbstractMetadataFileUpdater::class.qualifiedName!!)
  protected var retrier = Retrier(metadataUpdateDelay.duration)

  /**
   * statusCode stays -1 except when a fetch returns no body, where it carries the source's status.
   */
  data class MetadataFile(
    val content: String?,
    val lastModified: Long,
    val cacheWasUsed: Boolean,
    val statusCode: Int = -1
  )

  private fun getLastModifiedOnServer(url: String): Long = httpClient.lastModified(url)

  private fun cacheFileContent(fileName: String, content: String, lastModified: Long) {
    fileStorage.write(fileName, content.toByteArray())
    // The timestamp is stored as decimal text in "<name>.meta"; getLastModified parses it back.
    fileStorage.write("$fileName.meta", lastModified.toString().toByteArray())
  }

  protected fun FileStorage.getLastModified(fileName: String): Long {
    // A missing or unparsable meta file reads as 0.
    val tsAsBytes = read("$fileName.meta") ?: return 0
    val tsAsString = tsAsBytes.toString(Charsets.UTF_8)
    return try {
      tsAsString.toLong()
    }
    catch (e: NumberFormatException) {
      0
    }
  }

  /**
   * A missing cached file reads as an empty string.
   */
  private fun getCachedFileContent(fileName: String): String = fileStorage.read(fileName)?.toString(Charsets.UTF_8) ?: ""

  protected fun getNewestFile(
    localFileName: String,
    remoteFileUrl: String,
  ): MetadataFile {
    fun getRemoteFile(): Pair<String?, Int> {
      val res = httpClient.get(remoteFileUrl)
      return res.body to res.statusCode
    }
    // The server's last-modified value is requested before the body and decides whether the body
    // is fetched at all.
    return getNewestFile(localFileName, "REMOTE", getLastModifiedOnServer(remoteFileUrl), ::getRemoteFile)
  }

  protected fun getNewestFile(
    localFileName: String,
    otherSourceDescriptor: String,
    otherLastModified: Long,
    otherValueSupplier: () -> Pair<String?, Int>
  ): MetadataFile {
    val ts = fileStorage.getLastModified(localFileName)
    val knownFileExists = fileStorage.exists(localFileName)

    // For example, local 100 and source 100 use the cache; source 150, a negative value or a
    // missing local file trigger a fetch.
    return if (otherLastModified >= 0 && otherLastModified <= ts && knownFileExists) {
      log.info("$localFileName is already up to date")
      MetadataFile(getCachedFileContent(localFileName), ts, true)
    } else {
      val (newContent, statusCode) = otherValueSupplier()
      if (newContent == null) {
        log.info("Failed to get $otherSourceDescriptor file for '$localFileName'")
        // On failure nothing is cached and lastModified is 0.
        return MetadataFile(null, 0, false, statusCode)
      }
      // Storing the source's timestamp lets the next call with that timestamp use the cache.
      cacheFileContent(localFileName, newContent, otherLastModified)
      log.info("Updated local file '$localFileName' from $otherSourceDescriptor")
      MetadataFile(newContent, otherLastModified, false)
    }
  }

  protected fun safeCallRemoteConfig(call: (RemoteConfig) -> String): String {
    return try {
      call(remoteConfig)
    }
    catch (e: Exception) {
      log.info("Failed to retrieve remote configuration: ${e.message}")
      ""
    }
  }
}
