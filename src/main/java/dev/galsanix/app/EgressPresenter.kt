/*
 * Turns an EgressUiState and a monotonic clock reading into an EgressPresentation without keeping
 * any state. It picks one headline by a fixed priority, derives the tone from that headline and
 * the data policy from the reported state, and maps the last command outcome to a notice.
 * Requested and applied labels come from the catalog, so they stay null until a catalog exists.
 */
package dev.galsanix.app

import dev.galsanix.core.CommandOutcome
import dev.galsanix.core.EgressHealth
import dev.galsanix.core.EgressLifecycle

internal object EgressPresenter {
    /**
     * These lifecycles yield CHANGING only after the closed, failed, disconnected, routing and
     * health checks have not matched.
     */
    private val CHANGING_LIFECYCLES = setOf(
        EgressLifecycle.CONNECTING,
        EgressLifecycle.SWITCHING,
        EgressLifecycle.DISCONNECTING,
    )

    /**
     * Rejects a negative clock reading before any state is examined.
     */
    fun present(state: EgressUiState, nowNanos: Long): EgressPresentation {
        require(nowNanos >= 0) { "Monotonic time must not be negative" }
        val reported = state.status
        val reportedAt = state.statusReceivedAtNanos
        // Stale only when both a status and its receive time exist and at least 15 s have passed.
        // For example, received at 2_000_000_000 and now 17_000_000_000 gives an elapsed
        // 15_000_000_000, so it is stale. A missing receive time never counts as stale.
        val stale =
            reported != null && reportedAt != null && elapsed(nowNanos, reportedAt) >= STATUS_STALE_NANOS
        // The first matching branch wins. Forwarding closed with lifecycle FAILED shows
        // FORWARDING_CLOSED, DEGRADED health while switching shows DEGRADED, and connected and
        // healthy with no applied selection falls through to NOT_VERIFIED.
        val headline = when {
            !state.sessionAuthenticated -> EgressHeadline.STATUS_UNAVAILABLE
            reported == null -> EgressHeadline.CHECKING_SERVER
            stale -> EgressHeadline.STATUS_OUT_OF_DATE
            reported.state.forwardingClosed -> EgressHeadline.FORWARDING_CLOSED
            reported.state.lifecycle == EgressLifecycle.FAILED -> EgressHeadline.FAILED
            reported.state.lifecycle == EgressLifecycle.DISCONNECTED -> EgressHeadline.DISCONNECTED
            !reported.state.routingPolicyInstalled -> EgressHeadline.ROUTING_NOT_READY
            reported.state.health == EgressHealth.UNUSABLE -> EgressHeadline.UNUSABLE
            reported.state.health == EgressHealth.DEGRADED -> EgressHeadline.DEGRADED
            reported.state.lifecycle in CHANGING_LIFECYCLES -> EgressHeadline.CHANGING
            reported.state.lifecycle == EgressLifecycle.CONNECTED &&
                reported.state.health == EgressHealth.HEALTHY &&
                reported.applied != null -> EgressHeadline.HEALTHY

            else -> EgressHeadline.NOT_VERIFIED
        }
        val catalog = state.catalog
        return EgressPresentation(
            headline = headline,
            tone = headline.tone(),
            statusIsStale = stale,
            dataPolicy = reported?.state?.let { status ->
                when {
                    // Closed forwarding wins over an installed routing policy.
                    status.forwardingClosed -> EgressDataPolicy.CLOSED
                    status.routingPolicyInstalled -> EgressDataPolicy.OPEN
                    else -> EgressDataPolicy.NOT_READY
                }
            },
            requested = catalog?.labelFor(reported?.requested),
            applied = catalog?.labelFor(reported?.applied),
            serverReason = reported?.reason?.value,
            commandNotice = state.lastCommand?.outcome.commandNotice(),
        )
    }

    private fun CommandOutcome?.commandNotice(): EgressCommandNotice? = when (this) {
        null -> null
        CommandOutcome.APPLIED -> EgressCommandNotice.APPLIED
        CommandOutcome.ACCEPTED -> EgressCommandNotice.ACCEPTED
        CommandOutcome.STALE_CATALOG -> EgressCommandNotice.STALE_CATALOG
        CommandOutcome.INVALID_SELECTION -> EgressCommandNotice.INVALID_SELECTION
        CommandOutcome.PROVIDER_UNAVAILABLE -> EgressCommandNotice.PROVIDER_UNAVAILABLE
        CommandOutcome.FAILED -> EgressCommandNotice.FAILED
    }

    private fun EgressHeadline.tone(): EgressTone = when (this) {
        EgressHeadline.HEALTHY -> EgressTone.NORMAL
        EgressHeadline.CHECKING_SERVER,
        EgressHeadline.STATUS_OUT_OF_DATE,
        EgressHeadline.ROUTING_NOT_READY,
        EgressHeadline.DEGRADED,
        EgressHeadline.NOT_VERIFIED,
        EgressHeadline.CHANGING,
        -> EgressTone.WARNING

        EgressHeadline.FORWARDING_CLOSED,
        EgressHeadline.UNUSABLE,
        EgressHeadline.FAILED,
        -> EgressTone.CRITICAL

        EgressHeadline.STATUS_UNAVAILABLE,
        EgressHeadline.DISCONNECTED,
        -> EgressTone.MUTED
    }

    /**
     * A clock reading earlier than the receive time returns Long.MAX_VALUE, so that status counts
     * as stale.
     */
    private fun elapsed(nowNanos: Long, thenNanos: Long): Long =
        if (nowNanos >= thenNanos) nowNanos - thenNanos else Long.MAX_VALUE

    /**
     * 15 seconds in nanoseconds.
     */
    private const val STATUS_STALE_NANOS = 15_000_000_000L
}
