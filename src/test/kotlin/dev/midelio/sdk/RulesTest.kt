/*
 * Unit tests for the pure helpers behind the client: property coercion, batch chunking, buffer
 * eviction, session restore, install referrer parsing and the stored event list format.
 */
package dev.midelio.sdk

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class RulesTest {
  /**
   * Only the id and the properties vary between events; the name, timestamp and distinct id are
   * fixed.
   */
  private fun event(id: String, properties: Map<String, PropValue>? = null) =
    BufferedEvent(id, "e", "2026-01-01T00:00:00.000Z", "did", properties = properties)

  private val context = BatchContext(environment = "test", sdkVersion = SDK_VERSION)

  @Test
  fun `coerceProperties keeps 50 accepted keys and cuts, drops or passes values by the rules`() {
    // A linkedMapOf keeps insertion order. The 129-character key, NaN and infinity are refused,
    // adservices_token, text and key1..key48 make the 50 accepted keys, and one_too_many would be
    // the 51st.
    val raw = linkedMapOf<String, Any?>(
      "k".repeat(129) to 1,
      "nan" to Double.NaN,
      "inf" to Double.NEGATIVE_INFINITY,
      "adservices_token" to "t".repeat(2_000),
      "text" to "a".repeat(1_023) + "\uD83D\uDE00",
    )
    (1..48).forEach { raw["key$it"] = it }
    raw["one_too_many"] = true

    val out = coerceProperties(raw)!!
    assertEquals(50, out.size)
    assertFalse("one_too_many" in out || "nan" in out || "inf" in out || "k".repeat(129) in out)
    // adservices_token keeps all 2,000 characters, unlike other strings.
    assertEquals(PropValue.Str("t".repeat(2_000)), out["adservices_token"])
    // The text value was 1,023 characters plus a two-character surrogate pair; a cut at 1,024
    // would split the pair, so the whole pair is dropped.
    assertEquals(PropValue.Str("a".repeat(1_023)), out["text"])
    // When no property survives, the result is null instead of an empty map.
    assertNull(coerceProperties(mapOf("nan" to Double.NaN, "list" to listOf(1))))
  }

  @Test
  fun `chunkEvents caps chunks at 100 events and about 900 KB`() {
    assertEquals(listOf(100, 1), chunkEvents((1..101).map { event("$it") }, context).map { it.size })

    // Each event carries a 250,000-character blob, so three of them fit under 900,000 encoded
    // characters and the fourth starts a new chunk.
    val big = (1..4).map { event("$it", mapOf("blob" to PropValue.Str("x".repeat(250_000)))) }
    val chunks = chunkEvents(big, context)
    assertEquals(listOf(3, 1), chunks.map { it.size })
    assertTrue(chunks.all { encodeBatch(assembleBatch(context, it)).length <= 900_000 })
  }

  @Test
  fun `InMemoryBufferStore evicts the oldest events at the count and byte caps`() {
    val byCount = InMemoryBufferStore()
    (1..3).forEach { byCount.append(event("$it"), maxEvents = 2) }
    assertEquals(listOf("2", "3"), byCount.load().map { it.client_event_id })

    val byBytes = InMemoryBufferStore()
    (1..4).forEach { byBytes.append(event("$it", mapOf("blob" to PropValue.Str("x".repeat(600_000))))) }
    assertEquals(listOf("2", "3", "4"), byBytes.load().map { it.client_event_id })
  }

  @Test
  fun `loadOrStartSession keeps a live session and replaces an expired or unreadable one`() {
    val store = InMemoryKeyValueStore()
    store.set("__pulse_sid", "s1")
    // Activity 1 s ago is within the 60 s timeout, so the session is kept and not marked new.
    store.set("__pulse_sla", (System.currentTimeMillis() - 1_000).toString())
    assertEquals(SessionState("s1", isNew = false, expiredSessionId = null), loadOrStartSession(store, 60_000))

    // At (or just past) the timeout, the session is replaced and the old id is reported as
    // expired.
    store.set("__pulse_sla", (System.currentTimeMillis() - 60_000).toString())
    val expired = loadOrStartSession(store, 60_000)
    assertTrue(expired.isNew && expired.sessionId != "s1")
    assertEquals("s1", expired.expiredSessionId)

    // An unparseable timestamp starts a new session but reports no expired id.
    store.set("__pulse_sla", "yesterday")
    val unreadable = loadOrStartSession(store, 60_000)
    assertTrue(unreadable.isNew && unreadable.sessionId != expired.sessionId)
    assertNull(unreadable.expiredSessionId)
  }

  @Test
  fun `parseInstallReferrer takes the utm keys and positive timestamps`() {
    // The empty utm_term and the gclid are left out, percent-escapes are decoded, the raw referrer
    // is kept as install_referrer, and only the positive timestamp becomes a property.
    val referrer = "utm_source=google&utm_medium=cpc&utm_campaign=spring%20sale&utm_term=&utm_content=a%3Db&gclid=x"
    assertEquals(
      mapOf(
        "install_referrer" to PropValue.Str(referrer),
        "utm_source" to PropValue.Str("google"),
        "utm_medium" to PropValue.Str("cpc"),
        "utm_campaign" to PropValue.Str("spring sale"),
        "utm_content" to PropValue.Str("a=b"),
        "install_begin_timestamp" to PropValue.Num(1_700_000_000.0),
      ),
      parseInstallReferrer(referrer, 0L, 1_700_000_000L, false),
    )
    assertNull(parseInstallReferrer("", 0L, -1L, false))
  }

  @Test
  fun `event lists go on the wire with raw JSON primitives and come back`() {
    val props = mapOf(
      "s" to PropValue.Str("42"), "n" to PropValue.Num(1.5), "b" to PropValue.Bool(true), "z" to PropValue.Null,
    )
    val events = listOf(event("1", props))
    val json = encodeEventList(events)
    // Values are written as bare JSON primitives, and the string "42" stays quoted.
    assertTrue("\"properties\":{\"s\":\"42\",\"n\":1.5,\"b\":true,\"z\":null}" in json, json)
    assertEquals(events, decodeEventList(json))
    // Truncated JSON decodes to an empty list instead of throwing.
    assertEquals(emptyList(), decodeEventList("[{\"event\":"))
  }
}
