/*
 * Keeps at most one candidate network per path kind, the one most recently announced, and reports
 * the usable set only when it changes. A candidate counts as usable when its capabilities are
 * marked usable and it is not blocked. Every mutator except clear returns the new map of usable
 * networks, or null when that map is equal to the one before. Callers can therefore act only on
 * real changes. Capability, blocked and lost updates for a network that is no longer the candidate
 * for its kind return null without touching state.
 */
package dev.galsanix.app

import dev.galsanix.core.PathCapacity
import dev.galsanix.core.PathKind

/** Tracks the most recently announced eligible network per path kind. */
internal class BestNetworkInventory<NetworkId> {
    private val candidates = mutableMapOf<PathKind, Candidate<NetworkId>>()

    fun announce(
        kind: PathKind,
        network: NetworkId,
    ): Map<PathKind, AvailableNetwork<NetworkId>>? = update {
        // An announcement replaces any earlier candidate of that kind and resets it to unusable,
        // unblocked and zero capacity. A newly announced network therefore stays out of the
        // snapshot until updateCapabilities marks it usable.
        candidates[kind] = Candidate(
            network = network,
            hasUsableCapabilities = false,
            blocked = false,
            capacity = PathCapacity.fromPlatformEstimates(kind, downstreamKbps = 0, upstreamKbps = 0),
        )
    }

    fun updateCapabilities(
        kind: PathKind,
        network: NetworkId,
        isUsable: Boolean,
        capacity: PathCapacity,
    ): Map<PathKind, AvailableNetwork<NetworkId>>? {
        // Stale callbacks for a replaced network are dropped here, so they cannot overwrite the
        // current candidate.
        val candidate = candidates[kind]?.takeIf { it.network == network } ?: return null
        return update {
            candidates[kind] = candidate.copy(hasUsableCapabilities = isUsable, capacity = capacity)
        }
    }

    fun updateBlocked(
        kind: PathKind,
        network: NetworkId,
        blocked: Boolean,
    ): Map<PathKind, AvailableNetwork<NetworkId>>? {
        val candidate = candidates[kind]?.takeIf { it.network == network } ?: return null
        return update {
            candidates[kind] = candidate.copy(blocked = blocked)
        }
    }

    fun lose(
        kind: PathKind,
        network: NetworkId,
    ): Map<PathKind, AvailableNetwork<NetworkId>>? {
        // Only the current candidate can be lost; losing an older network of the same kind leaves
        // the newer one in place.
        if (candidates[kind]?.network != network) return null
        return update {
            candidates.remove(kind)
        }
    }

    fun makeUnavailable(kind: PathKind): Map<PathKind, AvailableNetwork<NetworkId>>? = update {
        candidates.remove(kind)
    }

    /**
     * Unlike the other mutators, clear reports nothing, so callers learn of no change from it.
     */
    fun clear() {
        candidates.clear()
    }

    private inline fun update(
        change: () -> Unit,
    ): Map<PathKind, AvailableNetwork<NetworkId>>? {
        val before = snapshot()
        change()
        // The snapshots are compared by value. A capacity update on a usable network returns the
        // new map. An update to a candidate that stays hidden, for example one still blocked,
        // returns null.
        return snapshot().takeIf { it != before }
    }

    private fun snapshot(): Map<PathKind, AvailableNetwork<NetworkId>> = candidates
        .filterValues { candidate -> candidate.hasUsableCapabilities && !candidate.blocked }
        .mapValues { (_, candidate) -> AvailableNetwork(candidate.network, candidate.capacity) }

    private data class Candidate<NetworkId>(
        val network: NetworkId,
        val hasUsableCapabilities: Boolean,
        val blocked: Boolean,
        val capacity: PathCapacity,
    )
}
