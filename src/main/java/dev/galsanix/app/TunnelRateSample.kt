/*
 * Pairs a diagnostics snapshot with its nanosecond timestamp for computing rates.
 */
package dev.galsanix.app

internal data class TunnelRateSample(
    val counters: TunnelDiagnosticSnapshot,
    val nowNanos: Long,
)
