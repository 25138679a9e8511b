package dev.midelio.sdk

/**
 * Source of install attribution properties. `capture()` returns a
 * string-keyed bag of values; returning `null` means "no attribution
 * captured".
 */
interface InstallAttributionProvider {
    /**
     * Return null, not an empty map, when nothing was captured.
     */
    suspend fun capture(): Map<String, PropValue>?
}
