/*
 * Serializable wire payload pairing one BatchContext with the events it carries.
 */
package dev.midelio.sdk

import kotlinx.serialization.Serializable

@Serializable
data class BatchEnvelope(
    val context: BatchContext,
    val events: List<BufferedEvent>,
)
