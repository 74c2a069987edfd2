package dev.galsanix.app

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.LongAdder

class SampledTiming {
    private val calls = AtomicLong()
    private val count = LongAdder()
    private val nanos = LongAdder()
    private val maximum = AtomicLong()

    // Samples one call in every 128.
    fun shouldSample(): Boolean = calls.getAndIncrement() % 128L == 0L

    fun record(elapsed: Long) {
        // Negative elapsed times are ignored so they corrupt neither the sum nor the maximum.
        if (elapsed < 0) return
        count.increment()
        nanos.add(elapsed)
        // The atomic max keeps concurrent records from losing a larger value.
        maximum.accumulateAndGet(elapsed, ::maxOf)
    }

    /**
     * The sums and maximum are read separately, so a snapshot taken during recording may mix
     * moments.
     */
    fun snapshot() = TimingSnapshot(
        samples = count.sum(),
        nanos = nanos.sum(),
        maxNanos = maximum.get(),
    )
}
