package dev.midelio.sdk

import java.util.UUID

/**
 * Load the persisted session, or start a new one if the stored session is
 * missing or has been idle longer than [timeoutMs].
 *
 * When a session expires, [SessionState.isNew] is true and
 * [SessionState.expiredSessionId] is set to the old id.
 *
 * @param store     Persistence adapter.
 * @param timeoutMs Session idle timeout in milliseconds. Defaults to 30 minutes.
 * @return          A [SessionState] describing the current session.
 */
fun loadOrStartSession(store: KeyValueStore, timeoutMs: Long = DEFAULT_SESSION_TIMEOUT_MS): SessionState {
    val now = System.currentTimeMillis()

    // Try to load existing session state
    val storedId = store.get(KEY_SESSION_ID)
    val storedLastActivityStr = store.get(KEY_SESSION_LAST_ACTIVITY)

    // A stored id with a timestamp that won't parse as a Long falls through to a fresh session,
    // and the old id is not reported as expired.
    if (!storedId.isNullOrEmpty() && !storedLastActivityStr.isNullOrEmpty()) {
        val storedLastActivity = storedLastActivityStr.toLongOrNull()
        if (storedLastActivity != null) {
            // A stored timestamp later than now (clock moved back) gives a negative elapsed value,
            // so the session counts as live.
            val elapsed = now - storedLastActivity
            // Exactly timeoutMs idle counts as expired: stored 1_000, now 1_801_000 gives elapsed
            // 1_800_000, not below the default.
            if (elapsed < timeoutMs) {
                // Session is still live — touch it and return
                touchSession(store)
                return SessionState(sessionId = storedId, isNew = false, expiredSessionId = null)
            } else {
                // Session has expired — mint a new one
                // Overwrites both keys, so the expired id survives only in the returned state.
                val newId = mintSession(store, now)
                return SessionState(sessionId = newId, isNew = true, expiredSessionId = storedId)
            }
        }
    }

    // No valid stored session — start fresh
    val newId = mintSession(store, now)
    return SessionState(sessionId = newId, isNew = true, expiredSessionId = null)
}

private fun mintSession(store: KeyValueStore, now: Long): String {
    val newId = UUID.randomUUID().toString()
    store.set(KEY_SESSION_ID, newId)
    store.set(KEY_SESSION_LAST_ACTIVITY, now.toString())
    return newId
}

/**
 * Update the last-activity timestamp to the current time so the session
 * stays live for the next [loadOrStartSession] call.
 */
fun touchSession(store: KeyValueStore) {
    // Only the timestamp changes; the session id is left as stored.
    store.set(KEY_SESSION_LAST_ACTIVITY, System.currentTimeMillis().toString())
}

/**
 * Unconditionally mint a new session on the **existing** store. Only the
 * session keys are written; nothing else in the store is touched.
 */
fun startNewSession(store: KeyValueStore): String {
    return mintSession(store, System.currentTimeMillis())
}

/**
 * Wipe the persisted session state. The next [loadOrStartSession] will mint
 * a fresh session.
 */
fun clearSession(store: KeyValueStore) {
    store.remove(KEY_SESSION_ID)
    store.remove(KEY_SESSION_LAST_ACTIVITY)
}
