package dev.midelio.sdk

import kotlinx.serialization.Serializable

/**
 * A single buffered event.
 */
@Serializable
data class BufferedEvent(
  val client_event_id: String,
  val event: String,
  val occurred_at: String,
  val distinct_id: String,
  val external_user_id: String? = null,
  val session_id: String? = null,
  val properties: Map<String, PropValue>? = null,
)
