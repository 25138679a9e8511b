package dev.midelio.sdk

/**
 * Key-value persistence abstraction used by the SDK core for identity
 * storage (anonymous id + external user id).
 *
 * Booleans are stored as strings; [getBool] treats `"1"` as true.
 */
interface KeyValueStore {
    fun get(key: String): String?
    fun set(key: String, value: String)
    fun remove(key: String)
    /**
     * Only the exact string "1" is true; "true", missing or other values read false.
     */
    fun getBool(key: String): Boolean = get(key) == "1"
}
