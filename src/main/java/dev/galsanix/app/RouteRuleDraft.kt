/*
 * Describes a rule edit against a base revision, with an optional existing rule id, a destination
 * prefix and a target provider.
 */
package dev.galsanix.app

import dev.galsanix.core.RoutePolicyRevision
import dev.galsanix.core.RouteRuleId
import dev.galsanix.core.WireId

data class RouteRuleDraft(
    val baseRevision: RoutePolicyRevision,
    val existingRuleId: RouteRuleId?,
    val label: String,
    val destination: Ipv4RoutePrefix,
    val targetProviderId: WireId,
    val enabled: Boolean,
)
