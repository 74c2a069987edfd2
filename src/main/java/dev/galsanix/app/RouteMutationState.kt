/*
 * Pairs the route change still in flight with the last finished result.
 */
package dev.galsanix.app

import dev.galsanix.core.RouteMutationResult

data class RouteMutationState(
    val pending: PendingRouteMutation?,
    val lastResult: RouteMutationResult?,
)
