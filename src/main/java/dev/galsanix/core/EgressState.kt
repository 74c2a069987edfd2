/*
 * Immutable snapshot of egress lifecycle, health, routing-policy and forwarding-closure flags.
 */
package dev.galsanix.core

data class EgressState(
    val lifecycle: EgressLifecycle,
    val health: EgressHealth,
    val routingPolicyInstalled: Boolean,
    val forwardingClosed: Boolean,
)
