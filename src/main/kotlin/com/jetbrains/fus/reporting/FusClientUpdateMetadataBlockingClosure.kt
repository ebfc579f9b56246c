package com.jetbrains.fus.reporting

import kotlinx.coroutines.CoroutineScope

// Blocking variant: refreshes the remote config, then the metadata storage.
class FusClientUpdateMetadataBlockingClosure(private val client: FusClient<*, *>) : suspend (CoroutineScope) -> Unit {
    /**
     * Used when async logging is off. An exception from either update is not caught here.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The order matches the async body: the remote config first, then storage, which is
        // skipped if the first call throws.
        client.components.remoteConfig.update()
        client.components.metadataStorage.update()
    }
}
