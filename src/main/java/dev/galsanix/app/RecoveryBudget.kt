package dev.galsanix.app

/**
 * Bounds automatic recovery attempts: at most five doubling delays, with the count reset
 * after a minute without failures.
 */
internal class RecoveryBudget {
    private var attempts = 0
    private var lastFailureMillis: Long? = null

    fun reset() {
        attempts = 0
        lastFailureMillis = null
    }

    fun nextDelayMillis(nowMillis: Long): Long? {
        // A gap of 60 s or more since the previous failure restarts the count.
        if (lastFailureMillis?.let { nowMillis - it >= 60_000L } == true) attempts = 0
        lastFailureMillis = nowMillis
        if (attempts >= 5) return null
        // Delays are 1, 2, 4, 8 and 16 s, and the sixth failure in a run gets null.
        val delay = 1_000L shl attempts
        attempts += 1
        return delay
    }
}
