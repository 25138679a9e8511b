// The library's start: a host app's part, driving a PulseClient against the ingest stand-in
// (stubs/IngestStub.kt) through the public API, then printing what the stand-in received.

import dev.midelio.sdk.InMemoryBufferStore
import dev.midelio.sdk.InMemoryKeyValueStore
import dev.midelio.sdk.InstallAttributionProvider
import dev.midelio.sdk.PropValue
import dev.midelio.sdk.PulseClient
import dev.midelio.sdk.PulseOptions
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

fun main() = runBlocking {
  val ingest = IngestStub(sdkKeys = setOf("demo-key"))
  val buffer = InMemoryBufferStore()
  val attribution = object : InstallAttributionProvider {
    override suspend fun capture() = mapOf(
      "utm_source" to PropValue.Str("newsletter"),
      "utm_medium" to PropValue.Str("email"),
      "utm_campaign" to PropValue.Str("winter_sale"),
    )
  }
  val client = PulseClient(
    "demo-key",
    InMemoryKeyValueStore(),
    buffer,
    PulseOptions(apiHost = ingest.start(), environment = "example", debug = true, attributionProvider = attribution),
  )

  client.handleEnterForeground()
  client.track("recipe_saved", mapOf("recipe_id" to 42, "vegetarian" to true, "tags" to listOf("soup", "quick")))
  client.track("")
  client.screenView("Settings")
  client.paywallImpression(mapOf("paywall_id" to "annual_offer"))
  client.paywallDismiss(mapOf("paywall_id" to "annual_offer"))
  client.cancelReason("too_expensive")
  client.identify("user-1234")
  client.track("plan_viewed", mapOf("plan" to "annual"))
  client.handleEnterBackground()

  // A flush that meets one already running returns at once, so flush until the buffer is empty.
  do {
    client.flush()
    delay(100)
  } while (buffer.load().isNotEmpty())

  for (event in ingest.events) {
    println("received ${event["event"]} session=${event["session_id"]} user=${event["external_user_id"]} properties=${event["properties"]}")
  }
  client.destroy()
  ingest.stop()
}
