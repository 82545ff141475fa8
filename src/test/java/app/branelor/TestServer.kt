package app.branelor

import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A local HTTP server on 127.0.0.1 answering with what the test set, by path. The app keeps its
 * URLs: a Fuel request interceptor points every request at this server, which records it.
 */
class TestServer : Closeable {
  data class Recorded(val method: String, val path: String, val query: String?, val body: String)

  private val received = LinkedBlockingQueue<Recorded>()
  private val answers = ConcurrentHashMap<String, Pair<Int, ByteArray>>()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      val uri = exchange.requestURI
      received.add(Recorded(exchange.requestMethod, uri.path, uri.rawQuery, exchange.requestBody.readBytes().decodeToString()))
      val (status, body) = answers[uri.path] ?: (404 to ByteArray(0))
      exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    start()
  }
  private val redirect: ((Request) -> Request) -> ((Request) -> Request) = { next ->
    { request ->
      request.url = URL("http", "127.0.0.1", server.address.port, request.url.file)
      next(request)
    }
  }

  init {
    FuelManager.instance.addRequestInterceptor(redirect)
  }

  fun answer(path: String, body: String, status: Int = 200) = answer(path, body.toByteArray(), status)

  fun answer(path: String, body: ByteArray, status: Int = 200) {
    answers[path] = status to body
  }

  /** The next request the server received, waiting up to [seconds] (null when none came). */
  fun next(seconds: Long = 10): Recorded? = received.poll(seconds, TimeUnit.SECONDS)

  override fun close() {
    FuelManager.instance.removeRequestInterceptor(redirect)
    server.stop(0)
  }
}
