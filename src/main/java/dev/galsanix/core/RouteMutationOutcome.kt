/*
 * Possible results of a route mutation, each tagged with its wire value 1 to 7.
 */
package dev.galsanix.core

enum class RouteMutationOutcome(val wireValue: Int) {
    APPLIED(1),
    ACCEPTED(2),
    STALE_REVISION(3),
    INVALID_RULE(4),
    UNSUPPORTED_TARGET(5),
    CONFLICT(6),
    FAILED(7),
}
