/*
 * Route-policy application states, each tagged with its wire value 1 to 3.
 */
package dev.galsanix.core

enum class RouteApplicationStatus(val wireValue: Int) {
    APPLIED(1),
    PENDING(2),
    FAILED_CLOSED(3),
}
