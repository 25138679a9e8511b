package dev.midelio.sdk

/**
 * Coerce and validate raw properties into the supported primitive set.
 *
 *   - Keeps null, booleans, numbers (non-finite values are DROPPED), and
 *     strings.
 *   - Truncates strings to 1024 UTF-16 units without splitting a surrogate
 *     pair.
 *   - EXEMPTION: `adservices_token` is NEVER truncated; it is passed through
 *     verbatim.
 *   - Drops keys longer than 128 chars.
 *   - Keeps at most the first 50 accepted keys (LinkedHashMap preserves
 *     insertion order).
 *
 * Returns null when nothing survives coercion.
 */
fun coerceProperties(
  raw: Map<String, Any?>?,
  debug: Boolean = false,
): Map<String, PropValue>? {
  if (raw == null || raw.isEmpty()) return null

  val out = LinkedHashMap<String, PropValue>()
  var count = 0

  for ((key, value) in raw) {
    // Only accepted keys are counted, so keys dropped for length or type don't use up the 50
    // slots. Once 50 are kept, every later key is dropped.
    if (count >= MAX_PROPERTY_KEYS) {
      if (debug) {
        println(
          "[Pulse] properties exceeds $MAX_PROPERTY_KEYS keys; " +
            "dropping \"$key\" and remaining.",
        )
      }
      break
    }
    // Over-long keys are dropped rather than shortened, whatever their value.
    if (key.length > MAX_PROPERTY_KEY_LEN) {
      if (debug) {
        val prefix = key.take(32)
        println(
          "[Pulse] property key \"${prefix}\u2026\" exceeds " +
            "$MAX_PROPERTY_KEY_LEN chars; dropping.",
        )
      }
      continue
    }

    // A null value is kept as PropValue.Null; only a null result from coerceValue drops the key.
    val coerced = coerceValue(key, value, debug) ?: continue
    out[key] = coerced
    count++
  }

  // Returns null rather than an empty map, so an all-dropped input looks the same as no
  // properties.
  return if (out.isEmpty()) null else out
}

private fun coerceValue(key: String, value: Any?, debug: Boolean): PropValue? {
  when (value) {
    null -> return PropValue.Null
    is Boolean -> return PropValue.Bool(value)
    is Number -> {
      // Longs beyond 2^53 lose precision here: 9007199254740993 becomes 9007199254740992.0.
      val d = value.toDouble()
      return if (!d.isFinite()) {
        if (debug) {
          println("[Pulse] property \"$key\" is non-finite ($d); dropping.")
        }
        null
      } else {
        PropValue.Num(d)
      }
    }
    is String -> {
      // Exempt token props — passed through verbatim, never truncated.
      if (key == ATTRIBUTION_TOKEN_KEY) return PropValue.Str(value)

      if (value.length > MAX_PROPERTY_VALUE_LEN) {
        if (debug) {
          println(
            "[Pulse] property \"$key\" string value truncated to " +
              "$MAX_PROPERTY_VALUE_LEN chars.",
          )
        }
        return PropValue.Str(value.truncateToUtf16(MAX_PROPERTY_VALUE_LEN))
      }
      return PropValue.Str(value)
    }
    else -> {
      // Arrays / nested objects and any other type land here — none are part
      // of the supported typed set.
      if (debug) {
        println(
          "[Pulse] property \"$key\" has unsupported type " +
            "(${value::class.simpleName}); dropping.",
        )
      }
      return null
    }
  }
}

/**
 * Truncate a string to at most `maxUtf16` UTF-16 code units, stepping back
 * one unit when the cut would split a surrogate pair.
 */
fun String.truncateToUtf16(maxUtf16: Int): String {
  if (length <= maxUtf16) return this
  var cutAt = maxUtf16
  // For "ab😀c" and maxUtf16 = 3, index 2 is the emoji's high surrogate, so the cut moves to 2 and
  // gives "ab". The result can be one unit shorter than maxUtf16.
  if (cutAt > 0 && Character.isHighSurrogate(this[cutAt - 1])) cutAt--
  return substring(0, cutAt)
}
