/*
 * Pairs a probe outcome with its last success time, and rejects a SUCCEEDED outcome that has no
 * timestamp.
 */
package dev.galsanix.core

data class ProbeObservation(
    val outcome: ObservationOutcome,
    val lastSuccessAt: UnixMillis?,
) {
    init {
        if (outcome == ObservationOutcome.SUCCEEDED && lastSuccessAt == null) {
            throw ControlProtocolException("Successful probe requires a last-success timestamp")
        }
    }
}
