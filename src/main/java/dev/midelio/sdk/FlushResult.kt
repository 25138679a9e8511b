package dev.midelio.sdk

/**
 * Result of a single flush attempt:
 *  - [Ok] → ids the server accepted plus the [Ok.rejected] events.
 *  - [Split] → the batch should be split.
 *  - [Retry] → the events should be retried, optionally after [Retry.retryAfterMs].
 *  - [Disable] → sending should be disabled, with a reason.
 *  - [Drop] → the events should be dropped, with a reason.
 */
internal sealed class FlushResult {
    data class Ok(val acceptedIds: Set<String>, val rejected: List<RejectedEvent>) : FlushResult()
    /**
     * An object, so every Split is the same instance and carries no event data.
     */
    object Split : FlushResult()
    /**
     * Null means no delay was supplied with the retry.
     */
    data class Retry(val retryAfterMs: Long?) : FlushResult()
    data class Disable(val reason: String) : FlushResult()
    data class Drop(val reason: String) : FlushResult()
}
