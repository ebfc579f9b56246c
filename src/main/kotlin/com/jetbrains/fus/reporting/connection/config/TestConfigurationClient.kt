/*
 * Keeps all the remote loading and caching but always requests the fixed configUrl. Because of
 * this, the region template is always ALL and unused, and recorderId and isTestConfig do not
 * change the address.
 */
package com.jetbrains.fus.reporting.connection.config

import com.jetbrains.fus.reporting.model.http.StatsConnectionSettings

class TestConfigurationClient(
    recorderId: String,
    productCode: String,
    productVersion: String,
    isTestConfig: Boolean,
    connectionSettings: StatsConnectionSettings,
    cacheTimeoutMs: Long,
    private val configUrl: String
) : RemoteConfigurationClient(
    recorderId, productCode, productVersion, isTestConfig, connectionSettings, RegionCode.ALL, cacheTimeoutMs
) {
    override fun provideConfigUrl(): String {
        return configUrl;
    }
}
