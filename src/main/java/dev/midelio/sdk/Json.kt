package dev.midelio.sdk

import kotlinx.serialization.json.Json

/**
 * Shared Json configuration for the SDK.
 * `explicitNulls = false` omits null fields on encode; `encodeDefaults = true`
 * writes default values.
 */
internal val wireJson = Json {
    // Null-valued fields are left out rather than written as null.
    explicitNulls = false
    encodeDefaults = true
}
