@file:JvmName("TunnelDiagnosticsKt")

package dev.galsanix.app

internal fun tunnelRates(
    previous: TunnelRateSample?,
    current: TunnelRateSample,
): TunnelRates? {
    if (previous == null) return null
    val previousIdentity = previous.counters.runIdentity
    val currentIdentity = current.counters.runIdentity
    // Samples from different runs, or a snapshot with no identity, give no rate.
    if (previousIdentity == null || previousIdentity !== currentIdentity) return null
    val nanos = current.nowNanos - previous.nowNanos
    val downloadBytes = current.counters.deliveredBytes - previous.counters.deliveredBytes
    val uploadBytes = current.counters.uploadedBytes - previous.counters.uploadedBytes
    // A clock that has not advanced or a shrinking counter, such as after a reset, yields null.
    if (nanos <= 0 || downloadBytes < 0 || uploadBytes < 0) return null
    // The value is nanoseconds. Bits per nanosecond times 1000 gives Mbps, e.g. 1,250,000 bytes
    // over 1e9 ns gives 10.0.
    val milliseconds = nanos.toDouble()
    return TunnelRates(
        downloadMbps = downloadBytes * 8_000.0 / milliseconds,
        uploadMbps = uploadBytes * 8_000.0 / milliseconds,
    )
}
