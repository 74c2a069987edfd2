/*
 * Lists the categories a route-control failure can be reported under.
 */
package dev.galsanix.app

enum class RouteControlFailureKind {
    INVALID_POLICY,
    INVALID_RULE,
    STALE_REVISION,
    CONFLICT,
    UNSUPPORTED_TARGET,
    REQUEST_TIMED_OUT,
    SERVER_REJECTED,
    TRANSPORT,
}
