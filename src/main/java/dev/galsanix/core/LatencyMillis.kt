/*
 * Wraps a latency that must fit an unsigned 32-bit value.
 */
package dev.galsanix.core

@JvmInline
value class LatencyMillis(val value: Long) {
    init {
        if (value !in 0L..0xffff_ffffL) throw ControlProtocolException("Latency is outside the unsigned-32-bit range")
    }
}
