/*
 * Wraps label text, which validateRouteText checks against MAX_ROUTE_RULE_LABEL_BYTES on
 * construction.
 */
package dev.galsanix.core

import kotlin.jvm.JvmInline

@JvmInline
public value class RouteRuleLabel(public val value: String) {
    init {
        validateRouteText(value, MAX_ROUTE_RULE_LABEL_BYTES, "route-rule label")
    }
}
