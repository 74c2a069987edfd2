/*
 * Base for typed 16-byte identifiers whose bytes are copied in and out so they cannot be changed
 * afterwards.
 */
package dev.galsanix.core

/** A 16-byte identifier that must not be all zeros. */
sealed class OpaqueRouteId(bytes: ByteArray, field: String) {
    private val value = bytes.copyOf()

    init {
        if (value.size != ROUTE_ID_BYTES || value.all { it == 0.toByte() }) throw ControlProtocolException("Invalid $field")
    }

    fun bytes(): ByteArray = value.copyOf()

    /**
     * Equality also requires the same concrete subclass, so two different identifier kinds with
     * equal bytes are unequal.
     */
    final override fun equals(other: Any?): Boolean =
        other != null && other::class == this::class && value.contentEquals((other as OpaqueRouteId).value)

    final override fun hashCode(): Int = this::class.hashCode() * 31 + value.contentHashCode()
}
