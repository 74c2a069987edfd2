package dev.galsanix.core

/**
 * Tracks the first probe still waiting for an acknowledgement and reports when
 * it has stayed unanswered for at least the timeout. Authenticated traffic
 * clears the pending probe.
 */
class ProbeAckWatchdog(private val timeoutNanos: Long) {
    init {
        require(timeoutNanos > 0) { "Probe acknowledgement timeout must be positive" }
    }

    /**
     * Holds the earliest unanswered send time. Later probes leave it as is, so the timeout counts
     * from the first probe.
     */
    private var firstUnansweredProbeAtNanos: Long? = null
    private var authenticatedTrafficSeen = false

    @Synchronized
    fun recordProbeSent(nowNanos: Long) {
        require(nowNanos >= 0) { "Monotonic time must not be negative" }
        firstUnansweredProbeAtNanos = firstUnansweredProbeAtNanos ?: nowNanos
    }

    @Synchronized
    fun recordAuthenticatedTraffic() {
        authenticatedTrafficSeen = true
        firstUnansweredProbeAtNanos = null
    }

    @Synchronized
    fun hasAuthenticatedTraffic(): Boolean = authenticatedTrafficSeen

    @Synchronized
    fun shouldRotate(nowNanos: Long, hasRecoveryPath: Boolean): Boolean {
        // Without another path to move to, rotating is never reported, however long the probe has
        // waited.
        if (!hasRecoveryPath) return false
        val firstProbeAt = firstUnansweredProbeAtNanos ?: return false
        // A time earlier than the recorded probe never triggers rotation, so the elapsed value is
        // never negative.
        if (nowNanos < firstProbeAt) return false
        // With a 5 s timeout and the first probe at 10 s, rotation is reported from 15 s onward.
        return nowNanos - firstProbeAt >= timeoutNanos
    }
}
