/*
 * Flags IPv4 packets worth prioritising, judged from headers alone after Ipv4Packet validation.
 */
package dev.galsanix.core

object PacketClassifier {
    private const val TCP_FIN = 0x01
    private const val TCP_SYN = 0x02
    private const val TCP_RST = 0x04
    private const val DNS_PORT = 53

    /**
     * Recognises ICMP, TCP control segments and DNS traffic from the packet headers alone.
     */
    fun isLatencySensitive(packet: ByteArray): Boolean {
        if (!Ipv4Packet.isValid(packet)) return false
        // Offset where the transport header starts, taken from the header length field.
        val headerLength = (packet[0].toInt() and 0x0f) * 4
        // Protocol byte: 1 is ICMP, 6 is TCP, 17 is UDP.
        return when (packet[9].toInt() and 0xff) {
            1 -> true
            6 -> isTcpControl(packet, headerLength)
            17 -> isDns(packet, headerLength)
            else -> false
        }
    }

    private fun isTcpControl(packet: ByteArray, offset: Int): Boolean {
        // A complete 20-byte TCP header is required before the flags byte is read.
        if (packet.size < offset + 20) return false
        // Byte 13 holds the TCP flags, so a segment carrying only ACK or PSH does not qualify.
        return packet[offset + 13].toInt() and (TCP_FIN or TCP_SYN or TCP_RST) != 0
    }

    private fun isDns(packet: ByteArray, offset: Int): Boolean {
        // Needs the full 8-byte UDP header; port 53 on either end matches queries and replies.
        if (packet.size < offset + 8) return false
        val source = unsignedShort(packet, offset)
        val destination = unsignedShort(packet, offset + 2)
        return source == DNS_PORT || destination == DNS_PORT
    }

    private fun unsignedShort(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)
}
