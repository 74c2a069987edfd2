/*
 * Hands out reconnect delays that double on each call until they reach the maximum; reset starts
 * again from the initial delay.
 */
package dev.galsanix.app

/** Returns exponentially growing reconnect delays, capped at the maximum delay. */
internal class ReconnectBackoff(
    private val initialDelayMillis: Long,
    private val maximumDelayMillis: Long,
) {
    private var nextDelayMillis = initialDelayMillis

    init {
        require(initialDelayMillis > 0) { "Initial reconnect delay must be positive" }
        require(maximumDelayMillis >= initialDelayMillis) {
            "Maximum reconnect delay cannot be shorter than the initial delay"
        }
    }

    fun takeDelayMillis(): Long =
        nextDelayMillis.also { current ->
            nextDelayMillis = if (current <= maximumDelayMillis - current) {
                current * 2
            } else {
                maximumDelayMillis
            }
        }

    fun reset() {
        nextDelayMillis = initialDelayMillis
    }
}
