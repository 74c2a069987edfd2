/*
 * Immutable timing totals, with an average in microseconds derived from them.
 */
package dev.galsanix.app

data class TimingSnapshot(
    val samples: Long,
    val nanos: Long,
    val maxNanos: Long,
) {
    /**
     * Zero samples gives 0.0; otherwise 4,000,000 ns over 2 samples gives 2000.0.
     */
    val averageMicros: Double get() = if (samples == 0L) 0.0 else nanos / samples / 1_000.0
}
