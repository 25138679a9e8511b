package dev.midelio.sdk

import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class PulseClientTest {
  private val server = MockWebServer().apply { start() }

  @AfterEach
  fun stopServer() = server.shutdown()

  private fun options(environment: String = "test") =
    PulseOptions(apiHost = server.url("/").toString(), environment = environment, flushIntervalMs = 600_000L)

  private fun takeBatch(): Pair<RecordedRequest, JsonObject> {
    val request = server.takeRequest(5, TimeUnit.SECONDS) ?: error("no batch arrived")
    return request to Json.parseToJsonElement(request.body.readUtf8()).jsonObject
  }

  private fun JsonObject.eventNames() = this["events"]!!.jsonArray.map { it.jsonObject["event"]!!.jsonPrimitive.content }

  @Test
  fun `boot delivers install, app_open and session_start in one batch`() {
    server.enqueue(MockResponse().setBody("{\"rejected\":[]}"))
    PulseClient("key-1", InMemoryKeyValueStore(), InMemoryBufferStore(), options("staging"))

    val (request, batch) = takeBatch()
    assertEquals("POST", request.method)
    assertEquals("/api/telemetry/key-1", request.path)
    assertEquals(listOf("install", "app_open", "session_start"), batch.eventNames())
    val context = batch["context"]!!.jsonObject
    assertEquals("android", context["platform"]!!.jsonPrimitive.content)
    assertEquals("staging", context["environment"]!!.jsonPrimitive.content)
    assertEquals("1.1.0", context["sdkVersion"]!!.jsonPrimitive.content)
  }
}
