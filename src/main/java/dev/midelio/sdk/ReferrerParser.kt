/*
 * Turns a raw install-referrer string and its timestamps into a typed property map. The full
 * referrer is kept, the five utm_* parameters are pulled from its query string, positive
 * timestamps become numbers, and the instant flag is added only when true. parseQueryString does
 * the splitting and percent-decoding, and unwrapPropValues turns the typed map back into plain
 * values.
 */
package dev.midelio.sdk

import java.net.URLDecoder

/**
 * Build the `install_*` / `utm_*` property map from a raw Install Referrer
 * response.
 */
internal fun parseInstallReferrer(
    rawReferrer: String?,
    clickTimestampSeconds: Long,
    installBeginSeconds: Long,
    googlePlayInstant: Boolean,
): Map<String, PropValue>? {
    val props = mutableMapOf<String, PropValue>()

    // A null or empty referrer skips both the raw copy and the UTM extraction.
    if (!rawReferrer.isNullOrEmpty()) {
        props["install_referrer"] = PropValue.Str(rawReferrer)
    }

    if (!rawReferrer.isNullOrEmpty()) {
        val parsed = parseQueryString(rawReferrer)
        for (key in listOf("utm_source", "utm_medium", "utm_campaign", "utm_term", "utm_content")) {
            // Empty UTM values are left out, so utm_source=&utm_medium=cpc yields only utm_medium.
            parsed[key]?.takeIf { it.isNotEmpty() }?.let { props[key] = PropValue.Str(it) }
        }
    }

    // Zero or negative timestamps count as absent. Seconds are stored as doubles, so 1700 becomes
    // Num(1700.0).
    if (clickTimestampSeconds > 0L) {
        props["referrer_click_timestamp"] = PropValue.Num(clickTimestampSeconds.toDouble())
    }
    if (installBeginSeconds > 0L) {
        props["install_begin_timestamp"] = PropValue.Num(installBeginSeconds.toDouble())
    }
    if (googlePlayInstant) {
        props["google_play_instant"] = PropValue.Bool(true)
    }

    // Returns null rather than an empty map when nothing was found.
    return if (props.isEmpty()) null else props
}

/**
 * Parse `a=1&b=2` style query strings. Handles standard percent-encoding.
 */
internal fun parseQueryString(query: String): Map<String, String> {
    if (query.isBlank()) return emptyMap()
    val out = mutableMapOf<String, String>()
    // A repeated key keeps its last value, and a pair without '=' maps its key to an empty string.
    for (pair in query.split("&")) {
        if (pair.isEmpty()) continue
        val eqIdx = pair.indexOf('=')
        // A pair whose decoding throws, such as one with a malformed percent escape, is skipped
        // without affecting the other pairs.
        try {
            val rawKey: String
            val rawValue: String
            if (eqIdx < 0) {
                rawKey = URLDecoder.decode(pair, "UTF-8")
                rawValue = ""
            } else {
                rawKey = URLDecoder.decode(pair.substring(0, eqIdx), "UTF-8")
                rawValue = URLDecoder.decode(pair.substring(eqIdx + 1), "UTF-8")
            }
            if (rawKey.isNotEmpty()) out[rawKey] = rawValue
        } catch (_: Exception) {
            continue
        }
    }
    return out
}

/**
 * Helper to translate the typed [PropValue] map into a plain
 * `Map<String, Any?>`.
 */
internal fun unwrapPropValues(props: Map<String, PropValue>): Map<String, Any?> =
    props.mapValues { (_, v) ->
        when (v) {
            is PropValue.Str -> v.value
            is PropValue.Num -> v.value
            is PropValue.Bool -> v.value
            is PropValue.Null -> null
        }
    }
