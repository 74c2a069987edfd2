/*
 * Holds a path's upstream and downstream rates in kbps, each of which the constructor requires to
 * be between 1 and MAX_PATH_CAPACITY_KBPS.
 */
package dev.galsanix.core

data class PathCapacity(
    val upstreamKbps: Long,
    val downstreamKbps: Long
) {
    init {
        require(upstreamKbps in 1..MAX_PATH_CAPACITY_KBPS) { "Invalid upstream capacity" }
        require(downstreamKbps in 1..MAX_PATH_CAPACITY_KBPS) { "Invalid downstream capacity" }
    }

    companion object {
        /**
         * Estimates of zero or below fall back to the path's defaults, and larger ones are clamped
         * to the maximum. For example, CELLULAR with estimates -1 and 0 yields 25000 up and 50000
         * down.
         */
        fun fromPlatformEstimates(
            path: PathKind,
            upstreamKbps: Int,
            downstreamKbps: Int
        ): PathCapacity {
            // The defaults are real PathCapacity instances, so they must pass the same range
            // checks.
            val defaultValues = when (path) {
                PathKind.WIFI -> PathCapacity(100_000, 100_000)
                PathKind.CELLULAR -> PathCapacity(25_000, 50_000)
            }
            return PathCapacity(
                upstreamKbps = upstreamKbps
                    .takeIf { it > 0 }
                    ?.toLong()
                    ?.coerceAtMost(MAX_PATH_CAPACITY_KBPS)
                    ?: defaultValues.upstreamKbps,
                downstreamKbps = downstreamKbps
                    .takeIf { it > 0 }
                    ?.toLong()
                    ?.coerceAtMost(MAX_PATH_CAPACITY_KBPS)
                    ?: defaultValues.downstreamKbps
            )
        }
    }
}
