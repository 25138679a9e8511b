/*
 * Serializable metadata carried by each BatchEnvelope; platform defaults to PLATFORM.
 */
package dev.midelio.sdk

import kotlinx.serialization.Serializable

@Serializable
data class BatchContext(
    val platform: String = PLATFORM,
    val environment: String,
    val sdkVersion: String,
)
