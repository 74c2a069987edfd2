/*
 * Pairs a network identifier with the capacity estimate reported for that path.
 */
package dev.galsanix.app

import dev.galsanix.core.PathCapacity

internal data class AvailableNetwork<NetworkId>(
    val network: NetworkId,
    val capacity: PathCapacity,
)
