package dev.galsanix.app

/** Produces a bounded, stable round-robin position for a collection of the supplied size. */
internal class RoundRobinIndex {
    private var cursor = 0

    fun take(collectionSize: Int): Int {
        require(collectionSize > 0) { "Cannot select from an empty collection" }
        val selected = Math.floorMod(cursor, collectionSize)
        // Wraps to 0 instead of overflowing, and floorMod keeps the result in range even when the
        // size changes.
        cursor = if (cursor == Int.MAX_VALUE) 0 else cursor + 1
        return selected
    }
}
