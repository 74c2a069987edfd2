/*
 * Holds one immutable snapshot of egress screen state. It covers the session flag, catalog and
 * route-policy loading with their progress, the latest status and when it arrived, the pending
 * selection and the last command result. It also carries separate egress and route failures and a
 * count of pending requests.
 */
package dev.galsanix.app

import dev.galsanix.core.CommandResult
import dev.galsanix.core.EgressStatus

data class EgressUiState(
    val sessionAuthenticated: Boolean,
    val catalog: EgressCatalog?,
    val catalogLoading: Boolean,
    val catalogProgress: CatalogLoadProgress?,
    val status: EgressStatus?,
    val statusReceivedAtNanos: Long?,
    val pendingSelection: EgressSelection?,
    val lastCommand: CommandResult?,
    val failure: EgressControlFailure?,
    val pendingRequests: Int,
    val routePolicy: RoutePolicySnapshot? = null,
    val routePolicyLoading: Boolean = false,
    val routePolicyProgress: RoutePolicyLoadProgress? = null,
    val routeMutation: RouteMutationState = RouteMutationState(null, null),
    val routeFailure: RouteControlFailure? = null,
) {
    companion object {
        /**
         * Builds the reset state: every nullable field null, both loading flags false, zero
         * pending requests and a route mutation with both parts null, so the route fields match
         * their constructor defaults.
         */
        fun disconnected(): EgressUiState = EgressUiState(
            sessionAuthenticated = false,
            catalog = null,
            catalogLoading = false,
            catalogProgress = null,
            status = null,
            statusReceivedAtNanos = null,
            pendingSelection = null,
            lastCommand = null,
            failure = null,
            pendingRequests = 0,
            routePolicy = null,
            routePolicyLoading = false,
            routePolicyProgress = null,
            routeMutation = RouteMutationState(null, null),
            routeFailure = null,
        )
    }
}
