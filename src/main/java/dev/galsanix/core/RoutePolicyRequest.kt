/*
 * Builds a page request, rejecting an index below zero or at or above MAX_ROUTE_POLICY_PAGES.
 */
package dev.galsanix.core

/** Requests one route-policy page. */
public data class RoutePolicyRequest(val pageIndex: Int) {
    init {
        if (pageIndex !in 0 until MAX_ROUTE_POLICY_PAGES) {
            throw ControlProtocolException("Invalid route-policy page: $pageIndex")
        }
    }
}
