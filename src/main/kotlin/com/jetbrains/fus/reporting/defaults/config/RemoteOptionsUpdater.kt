/*
 * Refreshes the remote configuration options and tells the caller when to try again. A successful
 * update publishes the new options on the message bus and resets the retrier. A failed update or
 * any exception is logged and takes its delay from the retrier's retry path. The returned pair
 * holds the success flag and that delay.
 */
package com.jetbrains.fus.reporting.defaults.config

import com.jetbrains.fus.reporting.FusLoggerFactory
import com.jetbrains.fus.reporting.Logger
import com.jetbrains.fus.reporting.MessageBus
import com.jetbrains.fus.reporting.REMOTE_CONFIG_OPTIONS_UPDATED
import com.jetbrains.fus.reporting.RemoteConfig
import com.jetbrains.fus.reporting.defaults.retry.Retrier
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

class RemoteOptionsUpdater(
    private val configurationClient: RemoteConfig,
    private val messageBus: MessageBus,
    loggerFactory: FusLoggerFactory,
    configUpdateDelay: Duration = 10.minutes,
) {
    private val log: Logger = loggerFactory.getLogger(RemoteOptionsUpdater::class.qualifiedName!!)
    private val retrier = Retrier(configUpdateDelay)

    fun updateRemoteConfig(): Pair<Boolean, Duration> {
        try {
            log.info("Updating config options")

            return if (configurationClient.update()) {
                messageBus.publish(REMOTE_CONFIG_OPTIONS_UPDATED, configurationClient.provideOptions())
                true to retrier.resetAndGetDelay()
            } else {
                log.error("Failed to update config options")
                false to retrier.retryAndGetDelay()
            }
        } catch (e: Exception) {
            log.error("Unexpected error while updating config options: ${e.message}")
            // This branch also catches exceptions from provideOptions or publish, so the retrier
            // is not reset after an update that failed to publish.
            return false to retrier.retryAndGetDelay()
        }
    }
}
