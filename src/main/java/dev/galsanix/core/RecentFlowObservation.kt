/*
 * Holds one recent-flow result with optional latency and loss; construction throws
 * ControlProtocolException when an UNKNOWN outcome carries either metric.
 */
package dev.galsanix.core

data class RecentFlowObservation(
    val outcome: ObservationOutcome,
    val latency: LatencyMillis?,
    val loss: LossBasisPoints?,
) {
    init {
        if (outcome == ObservationOutcome.UNKNOWN && (latency != null || loss != null)) {
            throw ControlProtocolException("Unknown recent-flow outcome cannot carry metrics")
        }
    }
}
