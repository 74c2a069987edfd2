/*
 * Decides whether a handshake has timed out, given monotonic nanosecond readings.
 */
package dev.galsanix.core

class HandshakeDeadline(private val startedAtNanos: Long, private val timeoutNanos: Long) {
    init {
        require(startedAtNanos >= 0)
        require(timeoutNanos > 0)
    }

    /**
     * Without a recovery path it is never expired, and a clock before the start counts as not
     * expired; for example, start 100 with timeout 50 expires at 150.
     */
    fun expired(nowNanos: Long, hasRecoveryPath: Boolean): Boolean =
        hasRecoveryPath &&
            nowNanos >= startedAtNanos &&
            nowNanos - startedAtNanos >= timeoutNanos
}
