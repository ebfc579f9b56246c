/*
 * Declares the suspending collector of send statistics (batch totals, attempts, outcomes, paths,
 * error codes) together with its topic. PersistentQueue reports candidate file counts and each
 * dequeued path.
 */
package com.jetbrains.fus.reporting.defaults.dispatcher

import com.jetbrains.fus.reporting.Topic

val SEND_INFORMATION_TOPIC = Topic("send.information", SendInformationMessage::class)

interface SendInformationAggregator {

  suspend fun setTotalAmountOfBatches(total: Int)

  suspend fun incrementAttemptedBatches(count: Int = 1)

  suspend fun incrementBatches(success: Boolean, count: Int = 1)

  suspend fun addPath(path: String)

  suspend fun addErrorCode(errorCode: String)

  suspend fun flush()

  suspend fun isMaxBatchesReached(): Boolean
}
