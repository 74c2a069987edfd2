package dev.galsanix.core

/** One route-policy mutation. */
public data class RouteRuleMutation(
    val mutationId: RouteMutationId,
    val baseRevision: RoutePolicyRevision,
    val operation: RouteRuleOperation,
)
