/*
 * Sends GET requests carrying the connection's user agent on one shared client that follows
 * redirects, and passes the body to a processor only for a 2xx status.
 */
package com.jetbrains.fus.reporting.connection.http

import com.jetbrains.fus.reporting.model.http.StatsConnectionSettings
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * GET requests to the statistics endpoints over java.net.http.
 */
object StatsHttpRequests {
  /**
   * Created on first use and shared by every request; NORMAL follows redirects except from HTTPS
   * to HTTP.
   */
  private val client: HttpClient by lazy { HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build() }

  fun request(url: String, settings: StatsConnectionSettings): StatsHttpRequest = StatsHttpRequest(url, settings)

  class StatsHttpRequest internal constructor(private val url: String, private val settings: StatsConnectionSettings) {
    /**
     * Hands a 2xx response to the processor; any other status gives no result.
     */
    fun <T> send(processor: StatsResponseProcessor<T>): StatsHttpResult<T> {
      // URI(url) throws URISyntaxException for a malformed URL before anything is sent.
      val request = HttpRequest.newBuilder(URI(url)).header("User-Agent", settings.userAgent).GET().build()
      // Returns once the headers arrive; the body is still an open stream at this point.
      val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
      // use closes the stream after the processor returns, also for non-2xx statuses and when the
      // processor throws, so onSucceed must read everything it needs before it returns.
      return response.body().use { body ->
        StatsHttpResult(if (response.statusCode() in 200..299) processor.onSucceed(StatsHttpResponse(body)) else null)
      }
    }
  }

  /**
   * Null both when the status was not 2xx and when the processor returned null; callers cannot
   * tell these two cases apart.
   */
  class StatsHttpResult<T>(private val result: T?) {
    fun getResult(): T? = result
  }
}

class StatsHttpResponse(private val body: InputStream?) {
  fun read(): InputStream? = body
}

interface StatsResponseProcessor<T> {
  fun onSucceed(response: StatsHttpResponse): T?
}
