/*
 * Decodes inbound datagrams by delegating to the wire codec, always with the server-to-client
 * direction; closing releases nothing.
 */
package dev.galsanix.app

import dev.galsanix.core.BondProtocol

class HandshakeFrameDecoder(
    private val codec: BondProtocol.WireCodec,
) : InboundFrameDecoder {
    override fun open(datagram: ByteArray, length: Int): BondProtocol.Frame =
        codec.open(datagram, BondProtocol.Direction.SERVER_TO_CLIENT, length)

    override fun close() = Unit
}
