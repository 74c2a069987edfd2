package dev.galsanix.app

/** Holds the latest configuration waiting to be applied, wiping the master key of any it discards. */
internal class PendingTunnelConfig : AutoCloseable {
    private var config: TunnelConfig? = null

    fun replace(replacement: TunnelConfig) {
        config?.masterKey?.fill(0)
        config = replacement
    }

    /**
     * Ownership of the key moves to the caller, since close no longer sees a taken config.
     */
    fun take(): TunnelConfig? = config.also { config = null }

    override fun close() {
        config?.masterKey?.fill(0)
        config = null
    }
}
