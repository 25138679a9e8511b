package dev.midelio.sdk

/** Construction options for [PulseClient]. */
data class PulseOptions(
    val environment: String = "production",
    val apiHost: String = "https://api.telemetry.example",
    val flushIntervalMs: Long = 10_000L,
    val sessionTimeoutMs: Long = 30 * 60_000L,
    val autoCapture: Boolean = true,
    val disabled: Boolean = false,
    val maxBufferEvents: Int = 500,
    val debug: Boolean = false,
    /**
     * Pluggable install-attribution provider. Defaults to a no-op.
     */
    val attributionProvider: InstallAttributionProvider = NoOpInstallAttributionProvider,
)
