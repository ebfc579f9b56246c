package com.jetbrains.fus.reporting.connection.config

import com.jetbrains.fus.reporting.model.http.StatsConnectionSettings
import java.io.Reader
import java.util.concurrent.TimeUnit

/**
 * Class responsible for preparing configuration client based on parameters
 */
class ConfigurationClientFactory {
    /**
     * Factory methods live in the companion, so callers use ConfigurationClientFactory.create
     * without creating an instance.
     */
    companion object {

        /**
         * Creates ConfigurationClient based on local configuration file
         * @param reader reader of configuration file
         * @param productCode the product code used by FUS
         * @param productVersion the product version used to define configuration and config package used
         */
        fun create(reader: Reader, productCode: String, productVersion: String): ConfigurationClient {
            // The reader is read at most once, on the first configuration request, and is not
            // closed by the client.
            return LocalConfigurationClient(reader, productCode, productVersion)
        }

        /**
         * Creates ConfigurationClient based on remote configuration file
         * @param recorderId the recorder identifier used to send logs
         * @param productCode the product code used by FUS
         * @param productVersion the product version used to define configuration and config package used
         * @param isTestConfig should test configuration used
         * @param connectionSettings see [StatsConnectionSettings]
         * @param regionCode region whose configuration url template is used
         * @param cacheTimeoutMs the delay before cache for config clear
         */
        fun create(
            recorderId: String,
            productCode: String,
            productVersion: String,
            isTestConfig: Boolean,
            connectionSettings: StatsConnectionSettings,
            regionCode: RegionCode = RegionCode.ALL,
            cacheTimeoutMs: Long = TimeUnit.MINUTES.toMillis(10)
        ): ConfigurationClient {
            // The default cache timeout is 10 minutes, 600000 ms; regionCode selects the URL
            // template and is ALL unless CN is passed.
            return RemoteConfigurationClient(
                recorderId,
                productCode,
                productVersion,
                isTestConfig,
                connectionSettings,
                regionCode,
                cacheTimeoutMs
            )
        }

        /**
         * Creates ConfigurationClient based on remote configuration file and predefined config url
         * @param recorderId the recorder identifier used to send logs
         * @param productCode the product code used by FUS
         * @param productVersion the product version used to define configuration and config package used
         * @param isTestConfig should test configuration used
         * @param connectionSettings see [StatsConnectionSettings]
         * @param cacheTimeoutMs the delay before cache for config clear
         * @param configUrl url of configuration
         */
        fun createTest(
            recorderId: String,
            productCode: String,
            productVersion: String,
            isTestConfig: Boolean = false,
            connectionSettings: StatsConnectionSettings,
            cacheTimeoutMs: Long = TimeUnit.MINUTES.toMillis(10),
            configUrl: String
        ): ConfigurationClient {
            // configUrl replaces the template-built address entirely, so isTestConfig no longer
            // changes the URL. configUrl has no default and follows defaulted parameters, so named
            // arguments are needed to skip those defaults.
            return TestConfigurationClient(
                recorderId,
                productCode,
                productVersion,
                isTestConfig,
                connectionSettings,
                cacheTimeoutMs,
                configUrl
            )
        }
    }
}
