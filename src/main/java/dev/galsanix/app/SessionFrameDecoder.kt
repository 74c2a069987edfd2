/*
 * Decodes inbound datagrams through a session codec, always opening them as server-to-client
 * frames; close releases the codec.
 */
package dev.galsanix.app

import dev.galsanix.core.BondProtocol

class SessionFrameDecoder(
    private val codec: BondProtocol.SessionCodec,
) : InboundFrameDecoder {
    override fun open(datagram: ByteArray, length: Int): BondProtocol.Frame =
        codec.open(datagram, BondProtocol.Direction.SERVER_TO_CLIENT, length)

    override fun close() {
        codec.close()
    }
}
