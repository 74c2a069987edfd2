/*
 * Filters path kinds against the Wi-Fi and cellular switches; enabledKinds and permittedNetworks
 * both decide through allows.
 */
package dev.galsanix.app

import dev.galsanix.core.PathKind

/** Which kinds of network path the user allows the tunnel to use. */
data class PathPolicy(
    val wifiEnabled: Boolean,
    val cellularEnabled: Boolean,
) {
    fun allows(kind: PathKind): Boolean =
        when (kind) {
            PathKind.WIFI -> wifiEnabled
            PathKind.CELLULAR -> cellularEnabled
        }

    /**
     * The linked set keeps the order of PathKind.entries.
     */
    fun enabledKinds(): Set<PathKind> = PathKind.entries.filterTo(linkedSetOf(), ::allows)

    fun <N : Any> permittedNetworks(networks: Map<PathKind, N>): Map<PathKind, N> =
        networks.filterKeys(::allows)

    companion object {
        val ALL = PathPolicy(wifiEnabled = true, cellularEnabled = true)
    }
}
