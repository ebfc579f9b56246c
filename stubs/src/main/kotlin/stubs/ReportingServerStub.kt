/*
 * Stand-in for the reporting server (configuration, metadata, dictionaries and report intake), which can't be had
 * here. A small HTTP server on this machine: GET and HEAD serve the files of a folder with their Last-Modified,
 * and each POSTed body is stored as it came in the received folder, answered with postStatus (200).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicInteger

class ReportingServerStub(private val root: Path, val receivedDir: Path, port: Int = 0) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  private val receivedCount = AtomicInteger()

  @Volatile
  var postStatus: Int = 200

  val url: String
    get() = "http://localhost:${server.address.port}/"

  init {
    Files.createDirectories(receivedDir)
    server.createContext("/") { exchange -> exchange.use { handle(it) } }
    server.start()
  }

  /**
   * The bodies received so far, oldest first.
   */
  fun received(): List<String> =
    (1..receivedCount.get()).map { Files.readString(receivedDir.resolve("report-$it.json")) }

  private fun handle(exchange: HttpExchange) {
    when (exchange.requestMethod) {
      "GET", "HEAD" -> serveFile(exchange)
      "POST" -> {
        val body = exchange.requestBody.readAllBytes()
        val file = receivedDir.resolve("report-${receivedCount.get() + 1}.json")
        Files.write(file, body)
        receivedCount.incrementAndGet()
        println("stub server: stored ${body.size} bytes POSTed to ${exchange.requestURI} in $file, answering $postStatus")
        exchange.sendResponseHeaders(postStatus, -1)
      }
      else -> exchange.sendResponseHeaders(405, -1)
    }
  }

  private fun serveFile(exchange: HttpExchange) {
    val file = root.resolve(exchange.requestURI.path.removePrefix("/")).normalize()
    if (!file.startsWith(root) || !Files.isRegularFile(file)) {
      exchange.sendResponseHeaders(404, -1)
      return
    }
    val lastModified = Files.getLastModifiedTime(file).toInstant().atZone(ZoneOffset.UTC)
    exchange.responseHeaders.add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(lastModified))
    exchange.responseHeaders.add("Content-Type", "application/json")
    if (exchange.requestMethod == "HEAD") {
      exchange.sendResponseHeaders(200, -1)
    }
    else {
      val content = Files.readAllBytes(file)
      exchange.sendResponseHeaders(200, content.size.toLong())
      exchange.responseBody.write(content)
    }
  }

  override fun close() {
    server.stop(0)
  }
}

/**
 * Arguments: the folder to serve, the port, and the folder where POSTed bodies are stored.
 */
fun main(args: Array<String>) {
  val root = Paths.get(args[0]).toAbsolutePath().normalize()
  val stub = ReportingServerStub(root, Paths.get(args.getOrElse(2) { "received" }), args[1].toInt())
  println("stub server: serving $root at ${stub.url}, storing POSTed bodies in ${stub.receivedDir}")
}
