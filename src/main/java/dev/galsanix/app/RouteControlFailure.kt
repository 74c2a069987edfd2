/*
 * Holds a route-control failure's category, readable detail and retry flag.
 */
package dev.galsanix.app

data class RouteControlFailure(
    val kind: RouteControlFailureKind,
    val detail: String,
    val retryable: Boolean,
)
