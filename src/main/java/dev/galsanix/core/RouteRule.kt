package dev.galsanix.core

/** One IPv4 CIDR route rule. */
public data class RouteRule(
    val id: RouteRuleId,
    val label: RouteRuleLabel,
    val destination: Ipv4Cidr,
    val targetProviderId: WireId,
    val enabled: Boolean,
)
