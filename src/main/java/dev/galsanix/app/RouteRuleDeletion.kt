/*
 * Pairs the id of the rule to delete with the policy revision it was based on.
 */
package dev.galsanix.app

import dev.galsanix.core.RoutePolicyRevision
import dev.galsanix.core.RouteRuleId

data class RouteRuleDeletion(val baseRevision: RoutePolicyRevision, val ruleId: RouteRuleId)
