/*
 * Pairs a route mutation identifier with the rule it targets.
 */
package dev.galsanix.app

import dev.galsanix.core.RouteMutationId
import dev.galsanix.core.RouteRuleId

data class PendingRouteMutation(
    val mutationId: RouteMutationId,
    val ruleId: RouteRuleId,
)
