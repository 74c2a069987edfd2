/*
 * Decodes one event record from the native engine into a NativeEvent: a type byte, then an
 * eight-byte session that must be positive, then a tail whose layout depends on the type.
 */
package dev.galsanix.app

import dev.galsanix.core.BondProtocol
import dev.galsanix.core.ControlProtocol
import dev.galsanix.core.ControlRequestId
import java.nio.ByteBuffer

internal fun decodeNativeEvent(bytes: ByteArray): NativeEvent {
    // Nine bytes is the shortest record (type plus session); ByteBuffer reads the session
    // big-endian by default.
    require(bytes.size in 9..<1170) { "Invalid native event length" }
    val buffer = ByteBuffer.wrap(bytes)
    val type = buffer.get()
    val session = buffer.getLong()
    require(session > 0L) { "Invalid native event session" }
    return when (type) {
        1.toByte() -> {
            require(bytes.size == 9)
            NativeEvent.Ready(session)
        }
        2.toByte() -> {
            require(bytes.size == 9)
            NativeEvent.Lost(session)
        }
        3.toByte() -> {
            // Type 3 needs eight more bytes for the request id, and every remaining byte, possibly
            // none, is the payload, decoded as server-to-client.
            require(bytes.size >= 17)
            val request = ControlRequestId(buffer.getLong())
            val payload = ByteArray(buffer.remaining())
            buffer.get(payload)
            NativeEvent.Control(
                session,
                ControlProtocol.decodePayload(
                    request,
                    payload,
                    BondProtocol.Direction.SERVER_TO_CLIENT,
                ),
            )
        }
        // Type 4 has no length check beyond the header; the bytes after it become the failure
        // text, decoded as UTF-8 and possibly empty.
        4.toByte() -> NativeEvent.Failed(session, bytes.copyOfRange(9, bytes.size).decodeToString())
        else -> error("Unknown native event type")
    }
}
