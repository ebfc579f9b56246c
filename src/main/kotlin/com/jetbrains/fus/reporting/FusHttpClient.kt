package com.jetbrains.fus.reporting

/**
 * body is null unless the status is 2xx.
 */
data class FusHttpResponse(val statusCode: Int, val body: String?)

/**
 * Implementations are closed along with the other components when the client closes.
 */
interface FusHttpClient : FusComponent {
  fun get(url: String): FusHttpResponse
  fun post(url: String, body: String): FusHttpResponse
  /** Last-Modified of the resource in epoch milliseconds, negative when unknown. */
  fun lastModified(url: String): Long
}
