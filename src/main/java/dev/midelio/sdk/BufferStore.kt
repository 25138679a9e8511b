/*
 * Storage contract for buffered events: bulk load and save, append with a maxEvents limit, removal
 * by id, and clearing.
 */
package dev.midelio.sdk

interface BufferStore {
    fun load(): List<BufferedEvent>
    fun save(events: List<BufferedEvent>)
    fun append(event: BufferedEvent, maxEvents: Int = DEFAULT_MAX_BUFFER_EVENTS, debug: Boolean = false)
    fun removeByIds(ids: Set<String>)
    fun clear()
}
