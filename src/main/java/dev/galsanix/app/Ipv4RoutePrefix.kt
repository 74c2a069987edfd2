/*
 * Holds an IPv4 network prefix as a 32-bit address packed into a Long plus a prefix length, and
 * the init checks allow only values whose bits below the prefix are zero. parse turns text into a
 * Valid or Invalid result, clearing those low bits before construction and recording whether the
 * text was already in canonical form. fromCanonicalBytes packs four raw bytes unchanged, so
 * non-canonical bytes fail in init. canonical and addressBytes read the packed value back one
 * octet at a time.
 */
package dev.galsanix.app

class Ipv4RoutePrefix private constructor(
    private val network: Long,
    val prefixLength: Int,
) {
    init {
        require(network in 0..IPV4_MAX)
        require(prefixLength in MIN_PREFIX_LENGTH..MAX_PREFIX_LENGTH)
        require(network == canonicalNetwork(network, prefixLength))
    }

    val canonical: String
        get() = "${octet(24)}.${octet(16)}.${octet(8)}.${octet(0)}/$prefixLength"

    fun addressBytes(): ByteArray = byteArrayOf(
        octet(24).toByte(),
        octet(16).toByte(),
        octet(8).toByte(),
        octet(0).toByte(),
    )

    fun overlaps(other: Ipv4RoutePrefix): Boolean {
        val shared = minOf(prefixLength, other.prefixLength)
        return canonicalNetwork(network, shared) == canonicalNetwork(other.network, shared)
    }

    override fun equals(other: Any?): Boolean =
        other is Ipv4RoutePrefix && network == other.network && prefixLength == other.prefixLength

    override fun hashCode(): Int = network.hashCode() * 31 + prefixLength

    override fun toString(): String = canonical

    /**
     * Shift 24 yields the first dotted octet and shift 0 the last.
     */
    private fun octet(shift: Int): Int = ((network shr shift) and 0xffL).toInt()

    companion object {
        const val MIN_PREFIX_LENGTH = 1
        const val MAX_PREFIX_LENGTH = 32

        fun fromCanonicalBytes(address: ByteArray, prefixLength: Int): Ipv4RoutePrefix {
            require(address.size == 4) { "IPv4 addresses contain exactly four bytes" }
            // Masking each byte with 0xff undoes sign extension, so byte -1 contributes 255 rather
            // than a negative value.
            val packed = address.fold(0L) { value, octet ->
                value shl 8 or (octet.toLong() and 0xffL)
            }
            return Ipv4RoutePrefix(packed, prefixLength)
        }

        fun parse(input: String): Ipv4PrefixParseResult {
            val source = input.trim()
            if (source.isEmpty()) return Ipv4PrefixParseResult.Invalid(Ipv4PrefixError.EMPTY)

            val parts = source.split('/')
            // More than one slash, or nothing before the slash as in "/24", is rejected.
            if (parts.size !in 1..2 || parts[0].isEmpty()) {
                return Ipv4PrefixParseResult.Invalid(Ipv4PrefixError.INVALID_ADDRESS)
            }

            val octets = parts[0].split('.')
            if (octets.size != 4) {
                return Ipv4PrefixParseResult.Invalid(Ipv4PrefixError.INVALID_ADDRESS)
            }
            // The digit check rejects signs and spaces such as "+1" before toIntOrNull, and
            // leading zeros like "010" still parse to 10.
            val parsed = octets.map { octet ->
                octet.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }?.toIntOrNull()
            }
            if (parsed.any { value -> value == null || value !in 0..0xff }) {
                return Ipv4PrefixParseResult.Invalid(Ipv4PrefixError.INVALID_ADDRESS)
            }

            // Without a "/n" suffix the input names a single host, /32.
            val prefix = if (parts.size == 1) {
                MAX_PREFIX_LENGTH
            } else {
                parts[1]
                    .takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
                    ?.toIntOrNull()
            }
            if (prefix == null || prefix !in MIN_PREFIX_LENGTH..MAX_PREFIX_LENGTH) {
                return Ipv4PrefixParseResult.Invalid(Ipv4PrefixError.INVALID_PREFIX)
            }

            val packed = parsed.fold(0L) { value, octet -> value shl 8 or octet!!.toLong() }
            val prefixValue = Ipv4RoutePrefix(canonicalNetwork(packed, prefix), prefix)
            val inputWasCanonical = source == prefixValue.canonical ||
                (parts.size == 1 && source == prefixValue.canonical.substringBefore('/'))

            return Ipv4PrefixParseResult.Valid(prefixValue, inputWasCanonical)
        }

        private fun canonicalNetwork(address: Long, prefixLength: Int): Long {
            // For prefix 24 the shift is 8, and the outer AND drops bits pushed above bit 31,
            // leaving 0xffffff00; for prefix 32 the mask is all ones.
            val mask = IPV4_MAX and (IPV4_MAX shl (32 - prefixLength))
            return address and mask
        }

        private const val IPV4_MAX = 0xffff_ffffL
    }
}
