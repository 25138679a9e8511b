package dev.midelio.sdk

/** Construction options for [PulseClient]. */
data class PulseOptions(
    val environment: String = "production",
    val apiHost: String = "https://api.telemetry.example",
    val flushIntervalMs: Long = DEFAULT_FLUSH_INTERVAL_MS,
    val sessionTimeoutMs: Long = DEFAULT_SESSION_TIMEOUT_MS,
    val autoCapture: Boolean = true,
    val disabled: Boolean = false,
    val maxBufferEvents: Int = DEFAULT_MAX_BUFFER_EVENTS,
    val debug: Boolean = false,
    /**
     * Pluggable install-attribution provider. Defaults to a no-op.
     */
    val attributionProvider: InstallAttributionProvider = NoOpInstallAttributionProvider,
)
