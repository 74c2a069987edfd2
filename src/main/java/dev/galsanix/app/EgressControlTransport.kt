/*
 * Stateless helpers that check the direction of CONTROL traffic. An encoded request must be
 * client-to-server before sealRequest seals it with the session codec and a sequence number
 * supplied by the caller, and incoming frames decode only as server-to-client.
 */
package dev.galsanix.app

import dev.galsanix.core.BondProtocol
import dev.galsanix.core.ControlEnvelope
import dev.galsanix.core.ControlProtocol
import dev.galsanix.core.ControlRecord

/**
 * Encodes and seals outgoing CONTROL requests and decodes server-to-client CONTROL frames.
 */
object EgressControlTransport {
    fun encodeRequest(envelope: ControlEnvelope): ControlRecord =
        ControlProtocol.encode(envelope).also {
            // Throws IllegalStateException if the encoder marked the record for the other
            // direction.
            check(it.direction == BondProtocol.Direction.CLIENT_TO_SERVER) {
                "Only client-to-server CONTROL records may leave Android"
            }
        }

    /**
     * Frames that are not CONTROL return null without being decoded.
     */
    fun decodeAuthenticatedActiveFrame(frame: BondProtocol.Frame): ControlEnvelope? =
        if (frame.header.type == BondProtocol.MessageType.CONTROL) {
            ControlProtocol.decodeFrame(frame, BondProtocol.Direction.SERVER_TO_CLIENT)
        } else null

    fun sealRequest(
        record: ControlRecord,
        codec: BondProtocol.SessionCodec,
        sequence: Long,
    ): ByteArray = record.seal(codec, sequence)
}
