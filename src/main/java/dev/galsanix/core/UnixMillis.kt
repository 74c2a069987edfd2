/*
 * Wraps a Unix timestamp in milliseconds, checked by validPositive when constructed.
 */
package dev.galsanix.core

@JvmInline
value class UnixMillis(val value: Long) {
    init { validPositive(value, "Unix timestamp") }
}
