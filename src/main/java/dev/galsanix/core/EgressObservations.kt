/*
 * Groups the DNS, HTTPS and recent-flow results taken at one timestamp, and passes every new
 * instance to validateObservations.
 */
package dev.galsanix.core

data class EgressObservations(
    val observedAt: UnixMillis,
    val dnsProbe: ProbeObservation,
    val httpsProbe: ProbeObservation,
    val recentFlow: RecentFlowObservation,
    val publicEgressIdentity: WireStatusValue?,
) {
    init {
        validateObservations(this)
    }
}
