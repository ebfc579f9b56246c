/*
 * Suspending closure that, once invoked, asks only the client's metadata storage to schedule an
 * update.
 */
package com.jetbrains.fus.reporting

import kotlinx.coroutines.CoroutineScope

internal class FusClientScheduleMetadataStorageUpdateClosure(private val client: FusClient<*, *>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        client.components.metadataStorage.scheduleUpdate()
    }
}
