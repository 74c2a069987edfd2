/*
 * Runs a native benchmark for a given packet size and iteration count, loading the native library
 * on first use and turning the returned LongArray into a NativeBenchmarkResult.
 */
package dev.galsanix.app

object NativeWireGuardBenchmark {
    @Volatile
    private var loaded = false

    fun measure(config: NativeBenchmarkConfig): NativeBenchmarkResult {
        ensureLoaded()
        return NativeBenchmarkResult.fromNative(run(config.packetBytes, config.iterations))
    }

    private fun ensureLoaded() {
        // The volatile flag skips the lock once loading is done, and the second check inside stops
        // two threads from loading twice.
        if (loaded) return
        synchronized(this) {
            if (!loaded) {
                System.loadLibrary("galsanix_native")
                loaded = true
            }
        }
    }

    private external fun run(packetBytes: Int, iterations: Int): LongArray
}
