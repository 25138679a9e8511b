// Stand-in for the ingest service, which can't be had here: a small HTTP server on 127.0.0.1 that
// takes the client's batches the way the service does and keeps every accepted event. It is
// compiled with the test sources for the example and is not part of the library.

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class IngestStub(private val sdkKeys: Set<String>, private val maxBodyBytes: Int = 1_000_000) {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  private val accepted = mutableListOf<JsonObject>()

  /** Every accepted event, in arrival order. */
  val events: List<JsonObject> get() = synchronized(accepted) { accepted.toList() }

  /** Starts serving on a free port and returns the base URL to use as apiHost. */
  fun start(): String {
    server.createContext("/api/telemetry/") { exchange -> exchange.use { handle(it) } }
    server.start()
    return "http://127.0.0.1:${server.address.port}"
  }

  fun stop() = server.stop(0)

  private fun handle(exchange: HttpExchange) {
    val key = exchange.requestURI.path.removePrefix("/api/telemetry/")
    if (key !in sdkKeys) return exchange.reply(404, "{\"error\":\"unknown_sdk_key\"}")
    val body = exchange.requestBody.readBytes()
    if (body.size > maxBodyBytes) return exchange.reply(413, "{\"error\":\"payload_too_large\"}")

    val batch = runCatching { Json.parseToJsonElement(body.decodeToString()) as? JsonObject }.getOrNull()
    val events = batch?.get("events") as? JsonArray
    if (batch?.get("context") !is JsonObject || events == null) {
      return exchange.reply(400, "{\"error\":\"bad_envelope\"}")
    }

    val rejected = mutableListOf<Int>()
    events.forEachIndexed { index, element ->
      val event = element as? JsonObject
      val complete = event != null && REQUIRED_FIELDS.all { field ->
        (event[field] as? JsonPrimitive)?.takeIf { it.isString }?.content?.isNotEmpty() == true
      }
      if (complete) synchronized(accepted) { accepted.add(event!!) } else rejected.add(index)
    }
    exchange.reply(200, buildJsonObject {
      putJsonArray("rejected") {
        rejected.forEach { index -> addJsonObject { put("index", index); put("code", "missing_field") } }
      }
    }.toString())
  }

  private fun HttpExchange.reply(status: Int, json: String) {
    val bytes = json.encodeToByteArray()
    responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.write(bytes)
  }

  private companion object {
    val REQUIRED_FIELDS = listOf("client_event_id", "event", "occurred_at", "distinct_id")
  }
}
