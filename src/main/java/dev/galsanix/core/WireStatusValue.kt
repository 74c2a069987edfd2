/*
 * Wraps status value text, validated against MAX_STATUS_VALUE_BYTES when constructed.
 */
package dev.galsanix.core

@JvmInline
value class WireStatusValue(val value: String) {
    init { validateText(value, MAX_STATUS_VALUE_BYTES, "status value") }
}
