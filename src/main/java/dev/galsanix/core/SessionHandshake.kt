/*
 * Decides whether a frame is the HELLO_ACK answering a given proposal: sequence 1, zero flags,
 * empty payload, a header value echoing the proposal id, and a distinct positive session id.
 */
package dev.galsanix.core

/** Validates only the reflected proposal identity. */
object SessionHandshake {
    fun isMatchingHelloAck(proposalId: Long, frame: BondProtocol.Frame): Boolean =
        proposalId > 0L &&
            frame.header.type == BondProtocol.MessageType.HELLO_ACK &&
            frame.header.sequence == 1L &&
            frame.header.sessionId > 0L &&
            frame.header.sessionId != proposalId &&
            frame.header.value == proposalId &&
            frame.header.flags == 0 &&
            frame.payload.isEmpty()
}
