/*
 * Wraps route-policy status text, validated against MAX_ROUTE_STATUS_MESSAGE_BYTES when
 * constructed.
 */
package dev.galsanix.core

/** Short route-policy status text. */
@JvmInline
value class RouteStatusMessage(val value: String) {
    init { validateRouteText(value, MAX_ROUTE_STATUS_MESSAGE_BYTES, "route-policy status") }
}
