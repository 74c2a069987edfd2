/*
 * Checks that a byte array looks like a complete, single IPv4 packet.
 */
package dev.galsanix.core

object Ipv4Packet {
    fun isValid(packet: ByteArray, maximumSize: Int = Int.MAX_VALUE): Boolean {
        if (packet.size !in 20..maximumSize) return false
        val version = packet[0].toInt() ushr 4 and 0x0f
        val headerLength = (packet[0].toInt() and 0x0f) * 4
        // The header length field counts 32-bit words, so 5 gives the 20-byte minimum.
        if (version != 4 || headerLength < 20 || headerLength > packet.size) return false
        val totalLength = ((packet[2].toInt() and 0xff) shl 8) or (packet[3].toInt() and 0xff)
        // The declared total length must match exactly, so trailing padding makes the packet
        // invalid.
        return totalLength == packet.size
    }
}
