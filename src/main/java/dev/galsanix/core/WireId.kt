/*
 * Wraps an identifier string, checked by validateIdentifier when constructed.
 */
package dev.galsanix.core

@JvmInline
value class WireId(val value: String) {
    init { validateIdentifier(value) }
}
