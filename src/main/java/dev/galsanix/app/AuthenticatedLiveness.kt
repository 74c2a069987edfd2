/*
 * Records when authenticated traffic was last seen and reports expiry once timeoutMillis have
 * passed without more. Timestamps must never go backwards, and hasExpired throws until begin or
 * recordAuthenticatedTraffic has set a start time.
 */
package dev.galsanix.app

class AuthenticatedLiveness(
    private val timeoutMillis: Long,
) {
    private var lastAuthenticatedMillis: Long? = null

    init {
        require(timeoutMillis > 0) { "Authenticated-traffic timeout must be positive" }
    }

    fun begin(nowMillis: Long) {
        lastAuthenticatedMillis = nowMillis
    }

    /**
     * Calling this before begin is allowed and starts tracking from nowMillis.
     */
    fun recordAuthenticatedTraffic(nowMillis: Long) {
        val previous = lastAuthenticatedMillis
        require(previous == null || nowMillis >= previous) { "Elapsed time must be monotonic" }
        lastAuthenticatedMillis = nowMillis
    }

    fun hasExpired(nowMillis: Long): Boolean {
        val previous = requireNotNull(lastAuthenticatedMillis) { "Liveness has not started" }
        require(nowMillis >= previous) { "Elapsed time must be monotonic" }
        // The boundary counts as expired: with a 5000 ms timeout and the last traffic at 1000, a
        // check at 6000 returns true and one at 5999 returns false.
        return nowMillis - previous >= timeoutMillis
    }
}
