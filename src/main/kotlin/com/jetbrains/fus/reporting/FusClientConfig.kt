/*
 * Holds the settings a reporting client is built from, either through the data class constructor
 * or through the mutable Builder, whose build() copies each property across. The record, send and
 * logging switches are stored as functions rather than plain booleans, so the caller can supply a
 * check whose answer may change after the config is created.
 */
package com.jetbrains.fus.reporting

import com.jetbrains.fus.reporting.connection.config.RegionCode

public data class FusClientConfig(
  public val productName: String,
  public val productCode: String,
  public val recorderCode: String,
  public val recorderVersion: String,
  public val regionCode: RegionCode = RegionCode.ALL,
  public val productVersion: String,
  public val baselineVersion: Int,
  public val anonymizationSalt: String? = null,
  public val isTest: Boolean,
  public val reduceInitialMetadataUpdateDelay: Boolean,
  public val enableAsyncEventLogging: Boolean = true,
  public val isRecordEnabled: () -> Boolean = { true },
  public val isSendEnabled: () -> Boolean = { true },
  public val isLoggingEnabled: () -> Boolean = { true }
) {

  public class Builder {
    public lateinit var productName: String
    public lateinit var productCode: String
    public lateinit var productVersion: String
    public var baselineVersion: Int = 1
    public lateinit var recorderCode: String
    public lateinit var recorderVersion: String
    /**
     * Unlike the constructor, which defaults this to RegionCode.ALL, the builder has no default,
     * so it must be set before build().
     */
    public lateinit var regionCode: RegionCode
    public var anonymizationSalt: String? = null
    public var isTest: Boolean = false
    public var reduceInitialMetadataUpdateDelay: Boolean = false
    public var enableAsyncEventLogging: Boolean = true

    public var isLoggingEnabled: () -> Boolean = { true }
    public var isRecordEnabled: () -> Boolean = { true }
    public var isSendEnabled: () -> Boolean = { true }

    /**
     * Reading an unset lateinit property throws UninitializedPropertyAccessException, so
     * productName, productCode, productVersion, recorderCode, recorderVersion and regionCode must
     * all be assigned first.
     */
    public fun build(): FusClientConfig {
      return FusClientConfig(
        productName = productName,
        productCode = productCode,
        recorderCode = recorderCode,
        recorderVersion = recorderVersion,
        regionCode = regionCode,
        productVersion = productVersion,
        baselineVersion = baselineVersion,
        anonymizationSalt = anonymizationSalt,
        isTest = isTest,
        reduceInitialMetadataUpdateDelay = reduceInitialMetadataUpdateDelay,
        enableAsyncEventLogging = enableAsyncEventLogging,
        isRecordEnabled = isRecordEnabled,
        isSendEnabled = isSendEnabled,
        isLoggingEnabled = isLoggingEnabled
      )
    }
  }
}
