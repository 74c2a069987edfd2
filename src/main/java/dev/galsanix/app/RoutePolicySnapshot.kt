/*
 * Holds a read-only view of routing policy: the requested revision and a possibly absent applied
 * revision, the application status, the default provider, targets and rules.
 */
package dev.galsanix.app

import dev.galsanix.core.RouteApplicationStatus
import dev.galsanix.core.RoutePolicyRevision
import dev.galsanix.core.RouteRule
import dev.galsanix.core.RouteTargetDescriptor
import dev.galsanix.core.WireId

data class RoutePolicySnapshot(
    val requestedRevision: RoutePolicyRevision,
    val appliedRevision: RoutePolicyRevision?,
    val applicationStatus: RouteApplicationStatus,
    val statusMessage: String?,
    val defaultProviderId: WireId,
    val targets: List<RouteTargetDescriptor>,
    val rules: List<RouteRule>,
) {
    /**
     * Scans the targets in order, so the first match wins; returns null when no target has that
     * provider.
     */
    fun target(providerId: WireId): RouteTargetDescriptor? = targets.firstOrNull { it.providerId == providerId }
}
