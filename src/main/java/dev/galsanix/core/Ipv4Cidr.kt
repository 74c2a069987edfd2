/*
 * Holds a validated IPv4 network prefix and tests it for overlap with another prefix. Construction
 * rejects a wrong address length, a prefix outside 1..32, and host bits set beyond the prefix.
 * Equality and hashing go by address content and prefix length.
 */
package dev.galsanix.core

class Ipv4Cidr(address: ByteArray, val prefixLength: Int) {
    /**
     * The copy keeps later changes to the caller's array from altering this prefix.
     */
    private val network = address.copyOf()

    init {
        // Prefix 0 is refused, so the shift amounts below stay within 0..31.
        if (network.size != 4 || prefixLength !in 1..32) {
            throw ControlProtocolException("Invalid IPv4 route prefix")
        }
        if (numericNetwork() and (0xffff_ffffL shl (32 - prefixLength) and 0xffff_ffffL) != numericNetwork()) {
            throw ControlProtocolException("IPv4 route prefix has host bits set")
        }
    }

    fun networkBytes(): ByteArray = network.copyOf()

    fun overlaps(other: Ipv4Cidr): Boolean {
        val comparedPrefix = minOf(prefixLength, other.prefixLength)
        val mask = 0xffff_ffffL shl (32 - comparedPrefix) and 0xffff_ffffL
        return (numericNetwork() and mask) == (other.numericNetwork() and mask)
    }

    private fun numericNetwork(): Long =
        network.fold(0L) { value, component -> (value shl 8) or (component.toLong() and 0xff) }

    override fun equals(other: Any?): Boolean =
        other is Ipv4Cidr && prefixLength == other.prefixLength && network.contentEquals(other.network)

    override fun hashCode(): Int = network.contentHashCode() * 31 + prefixLength

    override fun toString(): String =
        network.joinToString(separator = ".") { (it.toInt() and 0xff).toString() } + "/$prefixLength"
}
