/*
 * Hashes a salted string with SHA-256 and returns the digest as lowercase hex. Blank input is
 * returned unchanged. Each call clones one lazily created digest, so the shared instance itself is
 * never updated.
 */
package com.jetbrains.fus.reporting.anonymization

import java.security.MessageDigest

object AnonymizerUtil {
  private val sha256 by lazy {
    MessageDigest.getInstance("SHA-256")
  }

  fun anonymize(salt: String, data: String): String {
    return anonymize(salt.toByteArray(), data)
  }

  fun anonymize(salt: ByteArray, data: String): String {
    if (data.isBlank()) {
      return data
    }

    val md = sha256.cloneDigest()
    md.update(salt)
    md.update(data.toByteArray())
    return md.digest().toHexString()
  }

  private fun MessageDigest.cloneDigest(): MessageDigest {
    return try {
      clone() as MessageDigest
    }
    catch (e: CloneNotSupportedException) {
      throw IllegalArgumentException("Message digest is not cloneable: $this")
    }
  }

  private fun ByteArray.toHexString(): String {
    val hexDigits = "0123456789abcdef"
    val sb = StringBuilder(2 * size)
    for (bt in this) {
      val value = bt.toInt()
      // Masking with 15 keeps negative bytes in range. For byte -1, both nibbles come out as 15,
      // which gives "ff".
      sb.append(hexDigits[value shr 4 and 15]).append(hexDigits[value and 15])
    }
    return sb.toString()
  }
}
