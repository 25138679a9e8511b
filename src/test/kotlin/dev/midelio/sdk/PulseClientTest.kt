/*
 * Tests PulseClient end to end against a MockWebServer, reading each recorded request body back as
 * a JSON batch. Every test can queue error responses (400, 404, 413, 429, 500) ahead of the
 * server's default success reply, then assert on the events that arrive and on what is left in the
 * buffer. All clients in one test share the same in-memory key-value store and buffer unless a
 * test passes its own store. Sending happens off the test thread, so helpers wait with timeouts
 * instead of reading results directly. Tests that only care about tracked events turn autoCapture
 * off so that no boot events arrive first.
 */
package dev.midelio.sdk

import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class PulseClientTest {
  // Answers 200 whenever no other response is queued.
  private val server = MockWebServer().apply {
    // The default body reports an empty rejected list, so with no queued response every event in a
    // batch counts as accepted.
    dispatcher = QueueDispatcher().apply { setFailFast(MockResponse().setBody("{\"rejected\":[]}")) }
    start()
  }
  /**
   * JUnit 5 creates a new instance for each test method, so these stores start empty in every test
   * but are shared by all clients one test builds.
   */
  private val kv = InMemoryKeyValueStore()
  private val buffer = InMemoryBufferStore()

  @AfterEach
  fun stopServer() = server.shutdown()

  /**
   * flushIntervalMs of 600_000 (ten minutes) keeps timed flushes out of the way, so batches only
   * go out on explicit flushes, boot, background, reset or retries.
   */
  private fun options(environment: String = "test") =
    PulseOptions(apiHost = server.url("/").toString(), environment = environment, flushIntervalMs = 600_000L)

  /**
   * Passing a fresh InMemoryKeyValueStore makes the client look like a new install, while the
   * buffer stays shared.
   */
  private fun client(options: PulseOptions = options(), store: KeyValueStore = kv) =
    PulseClient("key-1", store, buffer, options)

  private fun parse(request: RecordedRequest) = Json.parseToJsonElement(request.body.readUtf8()).jsonObject

  private fun takeBatch(): JsonObject = parse(server.takeRequest(5, TimeUnit.SECONDS) ?: error("no batch arrived"))

  /**
   * Silence for 300 ms is treated as proof that nothing was sent.
   */
  private fun assertNothingSent() = assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))

  // A flush that meets one already running returns at once, so flush until a batch arrives.
  private fun PulseClient.flushBatch(): JsonObject {
    // Twenty-five rounds of flush plus a 200 ms wait give a batch about five seconds to arrive.
    repeat(25) {
      runBlocking { flush() }
      server.takeRequest(200, TimeUnit.MILLISECONDS)?.let { return parse(it) }
    }
    error("no batch arrived")
  }

  /**
   * Polls every 20 ms and fails once five seconds have passed without the condition holding.
   */
  private fun awaitTrue(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "condition not met in time" }
      Thread.sleep(20)
    }
  }

  private fun JsonObject.events() = this["events"]!!.jsonArray.map { it.jsonObject }
  private fun JsonObject.eventNames() = events().map { it.text("event") }
  private fun JsonObject.text(name: String) = (this[name] as? JsonPrimitive)?.content
  /**
   * Every value is read as its primitive's string content, so a number tracked as 3 shows up as
   * "3.0".
   */
  private fun JsonObject.props() = this["properties"]?.jsonObject?.mapValues { it.value.jsonPrimitive.content }

  @Test
  fun `boot delivers install, app_open and session_start in one batch`() {
    client(options("staging"))

    val request = server.takeRequest(5, TimeUnit.SECONDS)!!
    assertEquals("POST", request.method)
    assertEquals("/api/telemetry/key-1", request.path)
    val batch = parse(request)
    assertEquals(listOf("install", "app_open", "session_start"), batch.eventNames())
    val context = batch["context"]!!.jsonObject
    assertEquals("android", context.text("platform"))
    assertEquals("staging", context.text("environment"))
    assertEquals("1.1.0", context.text("sdkVersion"))
  }

  @Test
  fun `restart sends app_open without install, and install carries coerced attribution`() {
    val attribution = object : InstallAttributionProvider {
      override suspend fun capture() = mapOf("utm_source" to PropValue.Str("news"), "note" to PropValue.Str("x".repeat(2_000)))
    }
    val first = client(options().copy(attributionProvider = attribution))
    val install = takeBatch().events().first()
    // Waiting for the shared buffer to empty keeps the first client's events from being sent again
    // by the next client.
    awaitTrue { buffer.load().isEmpty() }
    first.destroy()
    assertEquals("install", install.text("event"))
    // The 2,000-character note comes back cut to 1,024 characters.
    assertEquals(mapOf("utm_source" to "news", "note" to "x".repeat(1_024)), install.props())

    // The shared kv still marks the app as installed and the session as live, so a restart sends
    // app_open alone.
    val restarted = client()
    assertEquals(listOf("app_open"), takeBatch().eventNames())
    awaitTrue { buffer.load().isEmpty() }
    restarted.destroy()

    val throwing = object : InstallAttributionProvider {
      override suspend fun capture(): Map<String, PropValue>? = throw IllegalStateException("referrer service down")
    }
    // A fresh store triggers install again, and the throwing attribution provider leaves that
    // install with no properties.
    client(options().copy(attributionProvider = throwing), InMemoryKeyValueStore())
    val events = takeBatch().events()
    assertEquals("install", events.first().text("event"))
    assertNull(events.first()["properties"])
  }

  @Test
  fun `an expired session ends before the new one starts, at boot and on foreground`() {
    // Preloads an installed app whose session last saw activity 120 s ago, beyond the 60 s timeout
    // set below.
    kv.set("__pulse_installed", "1")
    kv.set("__pulse_sid", "old-session")
    kv.set("__pulse_sla", (System.currentTimeMillis() - 120_000).toString())
    val pulse = client(options().copy(sessionTimeoutMs = 60_000))

    val boot = takeBatch().events()
    // session_end carries the expired id and comes first; app_open and session_start share the new
    // id.
    assertEquals(listOf("session_end", "app_open", "session_start"), boot.map { it.text("event") })
    assertEquals("old-session", boot[0].text("session_id"))
    val bootSession = boot[1].text("session_id")
    assertNotEquals("old-session", bootSession)
    assertEquals(bootSession, boot[2].text("session_id"))

    // The first foreground after boot, in a live session, adds nothing.
    pulse.handleEnterForeground()
    assertNothingSent()

    // Rewinding the last-activity time again forces the next foreground to treat the session as
    // expired.
    kv.set("__pulse_sla", (System.currentTimeMillis() - 120_000).toString())
    pulse.handleEnterForeground()
    val foreground = takeBatch().events()
    assertEquals(listOf("session_end", "app_open", "session_start"), foreground.map { it.text("event") })
    assertEquals(bootSession, foreground[0].text("session_id"))
    assertNotEquals(bootSession, foreground[2].text("session_id"))
  }

  @Test
  fun `track coerces properties and refuses names outside 1 to 128 chars`() {
    val pulse = client(options().copy(autoCapture = false))
    // The empty name and the 129-character name are both dropped, while the reserved name app_open
    // is still accepted through track.
    pulse.track("", mapOf("a" to 1))
    pulse.track("x".repeat(129))
    pulse.track("purchase", mapOf("price" to 3, "trial" to false, "tags" to listOf("a")))
    pulse.track("app_open")

    val events = pulse.flushBatch().events()
    assertEquals(listOf("purchase", "app_open"), events.map { it.text("event") })
    // The list value "tags" is dropped, and the Int 3 is stored as a number whose content is
    // "3.0".
    assertEquals(mapOf("price" to "3.0", "trial" to "false"), events[0].props())
  }

  @Test
  fun `sugar helpers send their reserved events with merged properties`() {
    val pulse = client(options().copy(autoCapture = false))
    pulse.screenView("Home", mapOf("tab" to "feed"))
    // A screen_name in the properties overrides the name argument, just as reason does for
    // cancelReason below.
    pulse.screenView("Home", mapOf("screen_name" to "Settings"))
    pulse.paywallImpression(mapOf("paywall" to "annual"))
    // With no properties given, the event carries no properties object at all, which props()
    // reports as null.
    pulse.paywallDismiss()
    pulse.cancelReason("price")
    pulse.cancelReason("price", mapOf("reason" to "bugs"))

    val events = pulse.flushBatch().events()
    assertEquals(
      listOf("screen_view", "screen_view", "paywall_impression", "paywall_dismiss", "cancel_reason", "cancel_reason"),
      events.map { it.text("event") },
    )
    assertEquals(
      listOf(
        mapOf("screen_name" to "Home", "tab" to "feed"), mapOf("screen_name" to "Settings"), mapOf("paywall" to "annual"),
        null, mapOf("reason" to "price"), mapOf("reason" to "bugs"),
      ),
      events.map { it.props() },
    )
  }

  @Test
  fun `identify tags later events and reset starts a new identity and session`() {
    val pulse = client()
    val boot = takeBatch().events().first()

    // The 300-character id is cut to 256, and identify("") leaves that id in place for the second
    // event.
    pulse.identify("u".repeat(300))
    pulse.track("first")
    pulse.identify("")
    pulse.track("second")
    val identified = pulse.flushBatch().events()
    assertEquals(listOf("u".repeat(256), "u".repeat(256)), identified.map { it.text("external_user_id") })

    pulse.reset()
    // reset sends its app_open and session_start without any flush call.
    val afterReset = takeBatch().events()
    assertEquals(listOf("app_open", "session_start"), afterReset.map { it.text("event") })
    assertNotEquals(boot.text("distinct_id"), afterReset[0].text("distinct_id"))
    assertNotEquals(boot.text("session_id"), afterReset[0].text("session_id"))
    assertNull(afterReset[0]["external_user_id"])
  }

  @Test
  fun `accepted, rejected and dropped chunks leave the buffer`() {
    val pulse = client(options().copy(autoCapture = false))
    // The server rejects index 0, yet both events still leave the buffer.
    server.enqueue(MockResponse().setBody("{\"rejected\":[{\"index\":0,\"code\":\"missing_field\"}]}"))
    pulse.track("a")
    pulse.track("b")
    assertEquals(2, pulse.flushBatch().events().size)
    awaitTrue { buffer.load().isEmpty() }

    // A 400 drops the chunk rather than keeping it for a retry.
    server.enqueue(MockResponse().setResponseCode(400))
    pulse.track("c")
    assertEquals(listOf("c"), pulse.flushBatch().eventNames())
    awaitTrue { buffer.load().isEmpty() }
  }

  @Test
  fun `an unknown sdk key disables the client and every later client on that store`() {
    val pulse = client(options().copy(autoCapture = false))
    server.enqueue(MockResponse().setResponseCode(404))
    pulse.track("a")
    pulse.flushBatch()

    awaitTrue { !pulse.isEnabled() }
    // The disabled flag persists in the store, so a new client built on the same kv starts
    // disabled and sends not even boot events.
    assertEquals("1", kv.get("__pulse_disabled"))
    assertFalse(client().isEnabled())
    assertNothingSent()
  }

  @Test
  fun `a chunk too large is split in halves and resent`() {
    val pulse = client(options().copy(autoCapture = false))
    // After the 413, the three events are resent as two halves: one event first, then the
    // remaining two.
    server.enqueue(MockResponse().setResponseCode(413))
    listOf("a", "b", "c").forEach { pulse.track(it) }

    assertEquals(listOf("a", "b", "c"), pulse.flushBatch().eventNames())
    assertEquals(listOf("a"), takeBatch().eventNames())
    assertEquals(listOf("b", "c"), takeBatch().eventNames())
    awaitTrue { buffer.load().isEmpty() }
  }

  @Test
  fun `throttled and failed sends are resent`() {
    val pulse = client(options().copy(autoCapture = false))
    // Retry-After of 0 lets the retry go at once; after the 500, the default 200 ends the cycle,
    // so "a" is sent three times.
    server.enqueue(MockResponse().setResponseCode(429).setHeader("Retry-After", "0"))
    server.enqueue(MockResponse().setResponseCode(500))
    pulse.track("a")

    assertEquals(listOf("a"), pulse.flushBatch().eventNames())
    repeat(2) { assertEquals(listOf("a"), takeBatch().eventNames()) }
    awaitTrue { buffer.load().isEmpty() }
  }

  @Test
  fun `events stay buffered while the server is down`() {
    // Starting and then shutting down the server yields a URL that no one listens on.
    val down = MockWebServer().apply { start(); shutdown() }
    val pulse = client(options().copy(apiHost = down.url("/").toString(), autoCapture = false))
    pulse.track("a")
    pulse.handleEnterBackground()

    // Gives the background flush time to fail; the event must still be in the buffer afterwards.
    Thread.sleep(500)
    assertEquals(listOf("a"), buffer.load().map { it.event })
    pulse.destroy()
  }

  @Test
  fun `nothing is sent while disabled, and enable boots a client built disabled`() {
    val pulse = client(options().copy(autoCapture = false))
    pulse.disable()
    assertFalse(pulse.isEnabled())
    pulse.track("hidden")
    runBlocking { pulse.flush() }
    assertNothingSent()

    pulse.enable()
    pulse.track("shown")
    assertEquals(listOf("shown"), pulse.flushBatch().eventNames())
    awaitTrue { buffer.load().isEmpty() }

    // A client built with disabled = true sends nothing until enable, which then runs the full
    // boot sequence on this fresh store.
    val late = client(options().copy(disabled = true), InMemoryKeyValueStore())
    assertNothingSent()
    late.enable()
    assertEquals(listOf("install", "app_open", "session_start"), takeBatch().eventNames())
    assertTrue(late.isEnabled())
  }

  @Test
  fun `background flushes pending events, and destroy is final`() {
    val pulse = client(options().copy(autoCapture = false))
    pulse.track("pending")
    pulse.handleEnterBackground()
    assertEquals(listOf("pending"), takeBatch().eventNames())

    pulse.destroy()
    // After destroy, enable has no effect and every later call sends nothing.
    pulse.enable()
    pulse.track("late")
    pulse.handleEnterBackground()
    runBlocking { pulse.flush() }
    assertNothingSent()
    assertFalse(pulse.isEnabled())
  }
}
