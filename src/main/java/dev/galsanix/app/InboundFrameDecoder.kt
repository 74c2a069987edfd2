/*
 * Decodes a datagram into a frame; length defaults to the whole array.
 */
package dev.galsanix.app

import dev.galsanix.core.BondProtocol

interface InboundFrameDecoder : AutoCloseable {
    fun open(
        datagram: ByteArray,
        length: Int = datagram.size,
    ): BondProtocol.Frame
}
