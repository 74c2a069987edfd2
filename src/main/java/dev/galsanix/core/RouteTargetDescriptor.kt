package dev.galsanix.core

/** Logical route diagnostic. No interface name, table id, mark, address, or node is exposed. */
data class RouteTargetDescriptor(
    val providerId: WireId,
    val label: RouteRuleLabel,
    val actionable: Boolean
)
