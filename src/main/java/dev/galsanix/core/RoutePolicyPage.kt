/*
 * Checks a route-policy page snapshot as it is built, so an instance exists only once all the
 * checks pass. It checks the page count, the revision and status state, the list sizes, duplicate
 * targets and rule IDs, and overlapping destinations. Any failure throws ControlProtocolException.
 */
package dev.galsanix.core

/** A bounded paginated route-policy snapshot. */
public data class RoutePolicyPage internal constructor(
    val requestedRevision: RoutePolicyRevision,
    val appliedRevision: RoutePolicyRevision?,
    val applicationStatus: RouteApplicationStatus,
    val statusMessage: RouteStatusMessage?,
    val page: PageInfo,
    val defaultProviderId: WireId,
    val targets: List<RouteTargetDescriptor>,
    val rules: List<RouteRule>,
) {
    init {
        if (page.total > MAX_ROUTE_POLICY_PAGES) throw ControlProtocolException("Too many route-policy pages")
        validateRouteApplicationState(
            requested = requestedRevision,
            applied = appliedRevision,
            status = applicationStatus,
            message = statusMessage?.value,
        )
        // Targets and rules have separate limits, and going over either one rejects the whole
        // page.
        if (targets.size > MAX_ROUTE_TARGETS || rules.size > MAX_ROUTE_RULES_PER_PAGE) {
            throw ControlProtocolException("Route-policy page exceeds its bounds")
        }
        // Finds duplicates by comparing the distinct count with the list size: providers a, b, a
        // give 2 against 3, so the page fails.
        if (targets.map { it.providerId }.toSet().size != targets.size) {
            throw ControlProtocolException("Duplicate route target")
        }
        if (rules.map { it.id }.toSet().size != rules.size) {
            throw ControlProtocolException("Duplicate route-rule ID")
        }
        // Each rule's destination must not overlap any earlier rule's destination.
        rules.forEachIndexed { index, rule ->
            if (rules.take(index).any { it.destination.overlaps(rule.destination) }) {
                // Checking each rule only against the rules before it still covers every pair
                // once.
                throw ControlProtocolException("Overlapping route destinations")
            }
        }
    }
}
