/*
 * Carries one path's RTT and capacity and writes them as 13 bytes: a kind byte, then RTT, upstream
 * and downstream as big-endian unsigned 32-bit integers. decode sends every field back through the
 * constructors, so a zero field, an RTT above MAX_RTT_MICROS or an unknown kind throws.
 */
package dev.galsanix.core

data class PathObservation(
    val path: PathKind,
    val rttMicros: Long,
    val capacity: PathCapacity
) {
    init {
        require(rttMicros in 1..MAX_RTT_MICROS) { "Invalid path RTT" }
    }

    fun encode(): ByteArray = ByteArray(ENCODED_SIZE).also { output ->
        output[0] = path.wireValue.toByte()
        // The fields sit at offsets 1, 5 and 9, four bytes each, which ends exactly at
        // ENCODED_SIZE.
        writeUnsignedInt(output, 1, rttMicros)
        writeUnsignedInt(output, 5, capacity.upstreamKbps)
        writeUnsignedInt(output, 9, capacity.downstreamKbps)
    }

    companion object {
        const val ENCODED_SIZE = 13
        const val MAX_RTT_MICROS = 5_000_000L

        fun decode(payload: ByteArray): PathObservation {
            require(payload.size == ENCODED_SIZE) { "Invalid path observation length" }
            return PathObservation(
                path = PathKind.fromWire(payload[0].toInt() and 0xff),
                rttMicros = payload.readUnsignedInt(1),
                capacity = PathCapacity(
                    upstreamKbps = payload.readUnsignedInt(5),
                    downstreamKbps = payload.readUnsignedInt(9)
                )
            )
        }

        private fun writeUnsignedInt(output: ByteArray, offset: Int, value: Long) {
            require(value in 1..0xffff_ffffL) { "Value does not fit in an unsigned integer" }
            repeat(4) { index ->
                val shift = 24 - index * 8
                // The high byte goes first. For example, 0x01020304 fills the four bytes with 01,
                // 02, 03, 04.
                output[offset + index] = (value ushr shift).toByte()
            }
        }

        /**
         * Masking with 0xff stops negative bytes from sign-extending into the higher bits, so the
         * result stays within 0..0xffffffff.
         */
        private fun ByteArray.readUnsignedInt(offset: Int): Long =
            ((this[offset].toLong() and 0xff) shl 24) or
                ((this[offset + 1].toLong() and 0xff) shl 16) or
                ((this[offset + 2].toLong() and 0xff) shl 8) or
                (this[offset + 3].toLong() and 0xff)
    }
}
