package dev.galsanix.core

@JvmInline
value class WireStatusValue(val value: String) {
    /**
     * Construction passes the text to validateText with a 192 limit.
     */
    init { validateText(value, 192, "status value") }
}
