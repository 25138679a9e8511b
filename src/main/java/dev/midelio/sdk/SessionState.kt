package dev.midelio.sdk

/** Result of [loadOrStartSession]. */
data class SessionState(
    val sessionId: String,
    val isNew: Boolean,
    /** Non-null only when the stored session had expired. */
    val expiredSessionId: String?,
)
