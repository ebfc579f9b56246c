/*
 * Sends GET, JSON POST and HEAD requests through a lazily created java.net.http client, each with
 * the given user agent, and blocks until the response arrives. GET and POST read the whole body as
 * a string, and HEAD turns the Last-Modified header into epoch milliseconds.
 */
package com.jetbrains.fus.reporting.jvm

import com.jetbrains.fus.reporting.FusHttpClient
import com.jetbrains.fus.reporting.FusHttpResponse
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * FusHttpClient over java.net.http; the client is made by clientSupplier on first use.
 */
class JvmHttpClient(clientSupplier: () -> HttpClient, private val userAgent: String) : FusHttpClient {
  /**
   * Kotlin's default synchronized lazy runs clientSupplier once, even when the first calls happen
   * at the same time.
   */
  private val client: HttpClient by lazy(clientSupplier)

  override fun get(url: String): FusHttpResponse = send(request(url).GET())

  override fun post(url: String, body: String): FusHttpResponse =
    send(request(url).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)))

  override fun lastModified(url: String): Long {
    // A HEAD request with no body; the response body is discarded.
    val response = client.send(request(url).method("HEAD", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding())
    // Any non-2xx status gives -1, the same as a missing header.
    if (response.statusCode() !in 200..299) return -1
    // The header must be in RFC 1123 form; any other form makes parse throw DateTimeParseException
    // instead of returning -1.
    return response.headers().firstValue("Last-Modified")
      .map { ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() }
      .orElse(-1)
  }

  private fun request(url: String): HttpRequest.Builder = HttpRequest.newBuilder(URI(url)).header("User-Agent", userAgent)

  /**
   * Non-2xx responses come back as responses rather than exceptions; only the failures of send
   * itself throw.
   */
  private fun send(request: HttpRequest.Builder): FusHttpResponse {
    val response = client.send(request.build(), HttpResponse.BodyHandlers.ofString())
    return FusHttpResponse(response.statusCode(), response.body().takeIf { response.statusCode() in 200..299 })
  }
}
