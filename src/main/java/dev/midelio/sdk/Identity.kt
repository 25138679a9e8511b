/*
 * Reads and writes the distinct id and the external user id in a KeyValueStore, minting a random
 * UUID distinct id when none is stored and overwriting it on rotation.
 */
package dev.midelio.sdk

import java.util.UUID

// ---- distinct-id + external-user-id minting ----

internal fun loadOrMintDistinctId(store: KeyValueStore): String {
    val stored = store.get(KEY_DISTINCT_ID)
    // An empty stored value counts as missing, so a new id is minted and saved.
    if (!stored.isNullOrEmpty()) return stored
    val id = UUID.randomUUID().toString()
    store.set(KEY_DISTINCT_ID, id)
    return id
}

internal fun rotateDistinctId(store: KeyValueStore): String {
    val id = UUID.randomUUID().toString()
    store.set(KEY_DISTINCT_ID, id)
    return id
}

internal fun loadExternalUserId(store: KeyValueStore): String? =
    store.get(KEY_EXTERNAL_USER_ID).takeUnless { it.isNullOrEmpty() }

internal fun saveExternalUserId(id: String, store: KeyValueStore) {
    if (id.isEmpty()) return
    store.set(KEY_EXTERNAL_USER_ID, id)
}

internal fun clearExternalUserId(store: KeyValueStore) {
    store.remove(KEY_EXTERNAL_USER_ID)
}
