package dev.midelio.sdk

import kotlinx.serialization.builtins.ListSerializer

/** Serialize a buffered-event list to JSON with [wireJson]. */
internal fun encodeEventList(events: List<BufferedEvent>): String =
    wireJson.encodeToString(ListSerializer(BufferedEvent.serializer()), events)

/** Deserialize a buffered-event list; returns empty on any parse error. */
internal fun decodeEventList(json: String): List<BufferedEvent> =
    try {
        wireJson.decodeFromString(ListSerializer(BufferedEvent.serializer()), json)
    } catch (_: Exception) {
        // A malformed payload discards every event, not just the bad entries.
        emptyList()
    }
