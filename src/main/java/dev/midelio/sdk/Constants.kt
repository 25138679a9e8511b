package dev.midelio.sdk

// SDK-wide constants and size caps.

/** Default ingest host. */
const val PULSE_DEFAULT_API_HOST = "https://api.ingest-service.example"

/** SDK version. */
const val SDK_VERSION = "1.1.0"

/** Always "android" for this SDK. */
const val PLATFORM = "android"

/** Max events in a single ingest request. */
const val MAX_BATCH_EVENTS = 100

/** Target batch size in bytes (~0.9 MB). */
const val MAX_BATCH_BYTES = 900_000

/** Event buffer count cap. */
const val DEFAULT_MAX_BUFFER_EVENTS = 500

/** Event buffer byte cap (~2 MB). */
const val MAX_BUFFER_BYTES = 2_000_000

/** Periodic flush interval (ms). */
const val DEFAULT_FLUSH_INTERVAL_MS = 10_000L

/** Session inactivity timeout (ms) — 30 minutes. */
const val DEFAULT_SESSION_TIMEOUT_MS = 1_800_000L

/** Max flush retries. */
const val MAX_FLUSH_RETRIES = 5

/** Initial backoff in ms. */
const val INITIAL_BACKOFF_MS = 1_000L

/** Max backoff ceiling in ms. */
const val MAX_BACKOFF_MS = 60_000L

/** Property caps. */
const val MAX_PROPERTY_KEYS = 50
/**
 * Measured in UTF-16 units. Longer keys are dropped, not truncated.
 */
const val MAX_PROPERTY_KEY_LEN = 128
/**
 * Truncated in UTF-16 units, so a value can end up at 1023 when the cut would split a surrogate
 * pair.
 */
const val MAX_PROPERTY_VALUE_LEN = 1024

// Storage keys — namespaced `__pulse_*`.
const val KEY_DISTINCT_ID = "__pulse_did"
/**
 * These names address values already persisted on devices. Renaming one leaves the stored value
 * unread.
 */
const val KEY_INSTALL_FIRED = "__pulse_installed"
const val KEY_SESSION_ID = "__pulse_sid"
const val KEY_SESSION_LAST_ACTIVITY = "__pulse_sla"
const val KEY_EXTERNAL_USER_ID = "__pulse_euid"
const val KEY_DISABLED = "__pulse_disabled"

/** Reserved event names. */
val RESERVED_EVENT_NAMES: List<String> = listOf(
  "install",
  "app_open",
  "session_start",
  "session_end",
  "screen_view",
  "paywall_impression",
  "paywall_dismiss",
  "cancel_reason",
)

/** Reserved property key, exempted from the 1024-char truncation. */
const val ATTRIBUTION_TOKEN_KEY = "adservices_token"

/** Timeout (ms) for install attribution. */
const val INSTALL_ATTRIBUTION_TIMEOUT_MS = 2_000L
