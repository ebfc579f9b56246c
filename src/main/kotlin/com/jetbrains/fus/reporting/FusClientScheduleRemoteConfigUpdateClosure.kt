/*
 * Suspending closure that, once invoked, asks only the client's remote config to schedule an
 * update.
 */
package com.jetbrains.fus.reporting

import kotlinx.coroutines.CoroutineScope

internal class FusClientScheduleRemoteConfigUpdateClosure(private val client: FusClient<*, *>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        client.components.remoteConfig.scheduleUpdate()
    }
}
