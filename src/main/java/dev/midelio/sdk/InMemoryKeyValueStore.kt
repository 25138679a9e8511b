/*
 * Keeps values in a plain HashMap that lasts only as long as this instance, so nothing outlives
 * it.
 */
package dev.midelio.sdk

import java.util.HashMap

/**
 * In-memory [KeyValueStore] backed by a map.
 */
class InMemoryKeyValueStore : KeyValueStore {
    private val map = HashMap<String, String>()
    override fun get(key: String): String? = map[key]
    override fun set(key: String, value: String) {
        map[key] = value
    }
    override fun remove(key: String) {
        map.remove(key)
    }
}
