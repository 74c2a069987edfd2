/*
 * Holds one control message's request ID, direction and payload, and seals them through a session
 * codec into a frame at the sequence number the caller supplies. The payload is copied when the
 * record is built and again on every read, so no caller's array shares the stored bytes.
 */
package dev.galsanix.core

class ControlRecord internal constructor(
    val requestId: ControlRequestId,
    val direction: BondProtocol.Direction,
    payload: ByteArray,
) {
    private val encodedPayload = payload.copyOf()

    val payload: ByteArray
        get() = encodedPayload.copyOf()

    fun seal(codec: BondProtocol.SessionCodec, sequence: Long): ByteArray = codec.seal(
        BondProtocol.MessageType.CONTROL,
        sequence,
        requestId.value,
        0,
        encodedPayload,
        direction,
    )

    /**
     * Payloads are compared by content, not array identity, which matches the content-based
     * hashCode below.
     */
    override fun equals(other: Any?): Boolean = other is ControlRecord && requestId == other.requestId &&
        direction == other.direction && encodedPayload.contentEquals(other.encodedPayload)

    override fun hashCode(): Int = 31 * (31 * requestId.hashCode() + direction.hashCode()) +
        encodedPayload.contentHashCode()
}
