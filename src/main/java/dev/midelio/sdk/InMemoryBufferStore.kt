package dev.midelio.sdk

/**
 * In-memory [BufferStore] that keeps events in a list, capped by count and
 * by encoded size.
 */
class InMemoryBufferStore : BufferStore {
    /**
     * Oldest first, so both caps evict from index 0.
     */
    private val events = mutableListOf<BufferedEvent>()

    /**
     * Returns a copy, so callers cannot change the buffer through it.
     */
    override fun load(): List<BufferedEvent> = events.toList()

    override fun save(newEvents: List<BufferedEvent>) {
        events.clear()
        events.addAll(newEvents)
    }

    override fun append(event: BufferedEvent, maxEvents: Int, debug: Boolean) {
        events.add(event)
        // Count cap: drop oldest.
        while (events.size > maxEvents) {
            // A maxEvents of zero or less empties the list, including the event just added.
            val dropped = events.removeAt(0)
            if (debug) println("[Pulse] Buffer count cap ($maxEvents) reached; dropped oldest event \"${dropped.event}\".")
        }
        // Byte cap: drop oldest until the encoded list fits.
        var data = encodeEventList(events)
        // Re-encodes the whole list after each removal; the limit is on JSON string length, not
        // bytes.
        while (data.length > MAX_BUFFER_BYTES && events.isNotEmpty()) {
            val dropped = events.removeAt(0)
            if (debug) println("[Pulse] Buffer byte cap reached; dropped oldest event \"${dropped.event}\".")
            data = encodeEventList(events)
        }
    }

    override fun removeByIds(ids: Set<String>) {
        // Ids not in the buffer are ignored.
        events.removeAll { it.client_event_id in ids }
    }

    override fun clear() {
        events.clear()
    }
}
