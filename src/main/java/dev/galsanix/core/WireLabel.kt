/*
 * Wraps label text, validated against MAX_LABEL_BYTES when constructed.
 */
package dev.galsanix.core

@JvmInline
value class WireLabel(val value: String) {
    init { validateText(value, MAX_LABEL_BYTES, "label") }
}
