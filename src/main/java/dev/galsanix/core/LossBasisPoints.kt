/*
 * Wraps a loss ratio where 10000 basis points means total loss.
 */
package dev.galsanix.core

@JvmInline
value class LossBasisPoints(val value: Int) {
    init {
        if (value !in 0..10_000) throw ControlProtocolException("Loss must be between 0 and 10000 basis points")
    }
}
