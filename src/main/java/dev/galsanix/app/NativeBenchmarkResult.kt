/*
 * Wraps four counters from a native benchmark run and derives throughput from them; fromNative
 * maps the array in the order elapsed time, bytes, packets, checksum and rejects any other length.
 */
package dev.galsanix.app

/** Benchmark measurement decoded from the values returned by native code. */
data class NativeBenchmarkResult(
    val elapsedNanos: Long,
    val plaintextBytes: Long,
    val packets: Long,
    val checksum: Long,
) {
    val megabitsPerSecond: Double
        get() = if (elapsedNanos <= 0) {
            0.0
        } else {
            // Bits per nanosecond times 1000 is megabits per second: 1,000,000 bytes in 1e9 ns
            // gives 8.0.
            plaintextBytes * 8_000.0 / elapsedNanos
        }

    internal companion object {
        fun fromNative(values: LongArray): NativeBenchmarkResult {
            require(values.size == RESULT_FIELD_COUNT) {
                "Native benchmark returned ${values.size} fields; expected $RESULT_FIELD_COUNT"
            }
            return NativeBenchmarkResult(values[0], values[1], values[2], values[3])
        }

        private const val RESULT_FIELD_COUNT = 4
    }
}
