/*
 * Builds and encodes telemetry batch envelopes, splits event lists into chunks by count and
 * encoded length, and supplies jittered retry delays, UTC timestamps and the endpoint URL.
 */
package dev.midelio.sdk

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

private val formatter: DateTimeFormatter = DateTimeFormatter
    .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    .withZone(ZoneOffset.UTC)

fun assembleBatch(context: BatchContext, events: List<BufferedEvent>): BatchEnvelope =
    BatchEnvelope(context = context, events = events)

fun encodeBatch(envelope: BatchEnvelope): String =
    wireJson.encodeToString(BatchEnvelope.serializer(), envelope)

// Splits events into chunks of at most 100 events whose encoded batch stays within ~900 KB.
fun chunkEvents(
    events: List<BufferedEvent>,
    context: BatchContext,
): List<List<BufferedEvent>> {
    val chunks = mutableListOf<List<BufferedEvent>>()
    var current = mutableListOf<BufferedEvent>()

    for (event in events) {
        val candidate = current + event

        // Count limit hit: flush the current chunk and start a new one holding this event.
        if (candidate.size > MAX_BATCH_EVENTS) {
            if (current.isNotEmpty()) {
                chunks.add(current.toList())
            }
            current = mutableListOf(event)
            continue
        }

        val envelope = assembleBatch(context, candidate)
        // Size is the encoded string's character count for the whole candidate batch.
        val size = encodeBatch(envelope).length

        // With current empty, an event that alone exceeds the limit still becomes its own chunk.
        if (size > MAX_BATCH_BYTES && current.isNotEmpty()) {
            chunks.add(current.toList())
            current = mutableListOf(event)
            continue
        }

        current.clear()
        current.addAll(candidate)
    }

    if (current.isNotEmpty()) {
        chunks.add(current.toList())
    }

    return chunks
}

// Exponential backoff capped at 60 s, with full jitter.
fun backoffMs(attempt: Int): Long {
    val exp = minOf(INITIAL_BACKOFF_MS * (1L shl attempt), MAX_BACKOFF_MS)
    // Math.random is in [0, 1), so the delay is below exp.
    return (Math.random() * exp).toLong()
}

fun nowIso8601(): String = formatter.format(Instant.now())

fun buildEndpointUrl(apiHost: String, sdkKey: String): String {
    // Trailing slashes are dropped, so host/ and host both yield host/api/telemetry/key.
    val base = apiHost.trimEnd('/')
    return "$base/api/telemetry/$sdkKey"
}
