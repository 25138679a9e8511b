package dev.midelio.sdk

/**
 * Provider that never captures attribution.
 */
object NoOpInstallAttributionProvider : InstallAttributionProvider {
    /**
     * Always null, meaning no attribution captured.
     */
    override suspend fun capture(): Map<String, PropValue>? = null
}
