/*
 * Passes its bytes and the name "route-rule ID" to OpaqueRouteId.
 */
package dev.galsanix.core

public class RouteRuleId(bytes: ByteArray) : OpaqueRouteId(bytes, "route-rule ID")
