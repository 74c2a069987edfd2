/*
 * Download and upload throughput in megabits per second from tunnelRates.
 */
package dev.galsanix.app

internal data class TunnelRates(
    val downloadMbps: Double,
    val uploadMbps: Double,
)
