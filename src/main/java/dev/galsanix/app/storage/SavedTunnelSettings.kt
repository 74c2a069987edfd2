/*
 * Non-secret stored settings, with the key reported only as present or absent.
 */
package dev.galsanix.app.storage

import dev.galsanix.app.PathPolicy

data class SavedTunnelSettings(
    val relayHost: String,
    val relayPort: Int,
    val hasStoredKey: Boolean,
    val pathPolicy: PathPolicy,
    val nativePipeline: Boolean = false
)
