package com.jetbrains.fus.reporting

import kotlinx.coroutines.CoroutineScope

// Body launched asynchronously: refreshes the remote config, then the metadata storage.
class FusClientUpdateMetadataAsyncClosure(private val client: FusClient<*, *>) : suspend (CoroutineScope) -> Unit {
    /**
     * Used when async logging is on. Nothing here catches, so a failing update ends the launched
     * coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The remote config update finishes before the metadata storage update begins; if it
        // throws, the storage update is skipped.
        client.components.remoteConfig.update()
        client.components.metadataStorage.update()
    }
}
