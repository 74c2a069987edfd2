/*
 * Contract for a tunnel engine: starting, path-policy and route updates, egress control, I/O
 * cancellation and closing.
 */
package dev.galsanix.app

import dev.galsanix.core.RouteRuleMutation

internal interface TunnelEngine : AutoCloseable {
    fun start()

    fun updatePathPolicy(policy: PathPolicy)

    fun mutateRoute(mutation: RouteRuleMutation)

    fun retryEgress()

    fun applyEgress(selection: EgressSelection)

    fun refreshEgress()

    fun cancelIo()
}
