/*
 * Wraps description text, validated against MAX_DESCRIPTION_BYTES when constructed.
 */
package dev.galsanix.core

@JvmInline
value class WireDescription(val value: String) {
    init { validateText(value, MAX_DESCRIPTION_BYTES, "description") }
}
