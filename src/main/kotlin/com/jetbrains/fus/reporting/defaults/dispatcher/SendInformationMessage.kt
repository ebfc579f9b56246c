/*
 * Holds batch counts for a send together with the related paths and error codes.
 */
package com.jetbrains.fus.reporting.defaults.dispatcher

data class SendInformationMessage(
  val totalAmountOfBatches: Int?,
  val attemptedBatches: Int,
  val failedBatches: Int,
  val successfulBatches: Int,
  val paths: Set<String> = emptySet(),
  val errorCodes: List<String> = emptyList(),
) {
  /**
   * This is computed once at construction. It is true only if the total is null, all three counts
   * are zero and both collections are empty.
   */
  val isEmpty: Boolean = totalAmountOfBatches == null && attemptedBatches == 0
                         && failedBatches == 0 && successfulBatches == 0
                         && paths.isEmpty() && errorCodes.isEmpty()
}
