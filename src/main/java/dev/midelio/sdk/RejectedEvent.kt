/*
 * Pairs an index with the code of one rejected event.
 */
package dev.midelio.sdk

internal data class RejectedEvent(val index: Int, val code: String)
