/*
 * Stand-in for the coaching server, which can't be had here: a plain JDK HttpServer on 127.0.0.1
 * serving one household and secret from the snapshot file it is given. It answers from its state:
 * the snapshot with "updatedAt" now and "expiresAt" an hour on, and a completion marks the session
 * completed, so the next snapshot shows it.
 */
package coachserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress

class CoachServer(port: Int, private val household: String, private val secret: String, snapshotFile: File) {
  private val state = JSONObject(snapshotFile.readText())
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
  val endpoint get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/") { exchange -> exchange.use { reply(it, synchronized(this) { answer(it) }) } }
    server.start()
  }

  fun stop() = server.stop(0)

  private fun reply(exchange: HttpExchange, answer: Pair<Int, String>) {
    val body = answer.second.toByteArray()
    exchange.sendResponseHeaders(answer.first, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) exchange.responseBody.write(body)
  }

  private fun answer(exchange: HttpExchange): Pair<Int, String> {
    if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $secret") return 401 to ""
    val path = exchange.requestURI.path.trim('/').split('/')
    if (path.size < 3 || path[0] != "households" || path[1] != household) return 404 to ""
    val now = System.currentTimeMillis()
    if (exchange.requestMethod == "GET" && path.drop(2) == listOf("snapshot")) {
      return 200 to state.put("updatedAt", now).put("expiresAt", now + 3_600_000).toString()
    }
    if (exchange.requestMethod != "POST" || path.size != 5 || path[2] != "sessions" || path[4] != "complete") return 404 to ""
    val action = try { JSONObject(exchange.requestBody.bufferedReader().readText()) } catch (_: Exception) { null }
    if (action?.optString("internalID").isNullOrEmpty()) return 400 to ""
    val sessions = state.getJSONArray("sessions")
    val session = (0 until sessions.length()).map { sessions.getJSONObject(it) }.find { it.optString("id") == path[3] } ?: return 404 to ""
    if (!session.optBoolean("confirmed") || session.optLong("endsAt") > now) return 409 to ""
    session.put("completed", true)
    return 200 to session.toString()
  }
}
