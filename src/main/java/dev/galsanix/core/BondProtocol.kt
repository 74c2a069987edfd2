/*
 * Builds and parses authenticated datagrams made of a 32-byte plaintext header followed by the
 * AES-GCM ciphertext of the payload and a 16-byte tag. WireCodec holds a 32-byte master key and
 * derives a separate key for each session with HMAC-SHA256 over a fixed label and the session ID.
 * It can open a frame for any session, or hand out a SessionCodec bound to one session. Sealing
 * and opening both go through newCipher, and both feed the encoded header as associated data, so
 * changing any header byte makes authentication fail. Codecs zero their key on close, refuse use
 * afterwards, and synchronize their methods so one instance can be shared across threads.
 */
package dev.galsanix.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object BondProtocol {
    // ASCII "BLNK"
    const val MAGIC: Int = 0x42_4C_4E_4B
    /**
     * Decode rejects any other version byte, so changing this value stops frames being exchanged
     * with peers that still use the old one.
     */
    const val VERSION: Int = 2
    /**
     * The header is 4 magic + 1 version + 1 type + 2 flags + three 8-byte longs = 32 bytes, and
     * encodeInto and decode must keep this field order.
     */
    const val HEADER_SIZE: Int = 32
    const val TAG_SIZE: Int = 16
    const val FLAG_DUPLICATED: Int = 0x0001
    const val MAX_DATAGRAM_SIZE: Int = 1200
    /**
     * 1200 - 32 - 16 = 1152 bytes; seal rejects anything larger, so a sealed datagram never
     * exceeds MAX_DATAGRAM_SIZE.
     */
    const val MAX_PAYLOAD_SIZE: Int = MAX_DATAGRAM_SIZE - HEADER_SIZE - TAG_SIZE

    /**
     * Because this extends IllegalArgumentException, callers that catch that type also catch
     * malformed or unauthenticated frames.
     */
    class ProtocolException(message: String, cause: Throwable? = null) : IllegalArgumentException(message, cause)

    enum class MessageType(val wireValue: Int) {
        HELLO(1),
        DATA(2),
        PROBE(3),
        PROBE_ACK(4),
        HELLO_ACK(5),
        CONTROL(6),
        PATH_OBSERVATION(7);

        companion object {
            /**
             * Scans the seven entries, so a byte with no matching wireValue, such as 0 or 8,
             * throws ProtocolException instead of returning null.
             */
            fun fromWire(value: Int): MessageType = entries.firstOrNull { it.wireValue == value }
                ?: throw ProtocolException("Unknown message type: $value")
        }
    }

    // Nonce prefixes keep the two directions of a session from sharing a GCM nonce.
    enum class Direction(val noncePrefix: Int) {
        CLIENT_TO_SERVER(0x4332_5331),
        SERVER_TO_CLIENT(0x5332_4331),
    }

    /**
     * value is written as given and may be any Long, including a negative one; its meaning depends
     * on the message type.
     */
    data class Header(
        val type: MessageType,
        val flags: Int,
        val sessionId: Long,
        val sequence: Long,
        val value: Long,
    ) {
        /**
         * These checks mirror the ones decode applies, so any header that can be built also
         * decodes back.
         */
        init {
            require(flags in 0..0xFFFF) { "Flags do not fit on the wire" }
            require(sessionId > 0) { "Session ID must be positive" }
            require(sequence > 0) { "Sequence must be positive" }
        }

        fun encode(): ByteArray = ByteArray(HEADER_SIZE).also { encodeInto(it) }

        internal fun encodeInto(destination: ByteArray) {
            require(destination.size >= HEADER_SIZE)
            // Only the first 32 bytes are written, leaving the rest of destination for the
            // ciphertext and tag. toShort keeps the low 16 bits, so a flag such as 0x8001 becomes
            // a negative short that decode masks back.
            ByteBuffer.wrap(destination, 0, HEADER_SIZE).order(ByteOrder.BIG_ENDIAN)
                .putInt(MAGIC)
                .put(VERSION.toByte())
                .put(type.wireValue.toByte())
                .putShort(flags.toShort())
                .putLong(sessionId)
                .putLong(sequence)
                .putLong(value)
        }

        companion object {
            /**
             * Only the first 32 bytes are read. The checks run in wire order, so a bad magic is
             * reported before a bad version or type.
             */
            fun decode(bytes: ByteArray): Header {
                if (bytes.size < HEADER_SIZE) throw ProtocolException("Datagram is shorter than the header")
                val buffer = ByteBuffer.wrap(bytes, 0, HEADER_SIZE).order(ByteOrder.BIG_ENDIAN)
                if (buffer.int != MAGIC) throw ProtocolException("Bad protocol magic")
                val version = buffer.get().toInt() and 0xFF
                if (version != VERSION) throw ProtocolException("Unsupported protocol version: $version")
                val type = MessageType.fromWire(buffer.get().toInt() and 0xFF)
                // Masking restores the unsigned value, so a wire short of -1 becomes 0xFFFF.
                val flags = buffer.short.toInt() and 0xFFFF
                val sessionId = buffer.long
                val sequence = buffer.long
                val value = buffer.long
                // Checking here makes malformed input surface as ProtocolException with a
                // wire-specific message before Header's own checks run.
                if (sessionId <= 0) throw ProtocolException("Invalid session ID")
                if (sequence <= 0) throw ProtocolException("Invalid sequence")
                return Header(type, flags, sessionId, sequence, value)
            }
        }
    }

    data class Frame(val header: Header, val payload: ByteArray)

    class WireCodec(masterKey: ByteArray) : AutoCloseable {
        /**
         * The copy lets the caller reuse or clear its own array, and close zeroes only this copy.
         */
        private val masterKey = masterKey.copyOf()
        private var closed = false

        init {
            require(masterKey.size == 32) { "GalsaNix requires a 32-byte master key" }
        }

        @Synchronized
        fun session(sessionId: Long): SessionCodec {
            check(!closed) { "Wire codec is closed" }
            require(sessionId > 0) { "Session ID must be positive" }
            // Each call derives a fresh key array that the returned SessionCodec owns and zeroes
            // on close; closing this WireCodec leaves sessions already handed out usable.
            return SessionCodec(deriveSessionKey(masterKey, sessionId), sessionId)
        }

        @Synchronized
        fun open(
            datagram: ByteArray,
            direction: Direction,
            length: Int = datagram.size,
        ): Frame {
            check(!closed) { "Wire codec is closed" }
            // length lets a caller pass a larger receive buffer and use only its first bytes. For
            // example, a 1500-byte buffer with length 100 decrypts 68 bytes of ciphertext and tag
            // into a 52-byte payload. Fewer than 48 bytes cannot hold a header and a tag.
            if (length > datagram.size || length < HEADER_SIZE + TAG_SIZE || length > MAX_DATAGRAM_SIZE)
                throw ProtocolException("Invalid datagram size: ${datagram.size}")
            // The session ID comes from the header before it is authenticated; a forged ID only
            // selects a different key, which then fails the tag check.
            val header = Header.decode(datagram)
            val sessionKey = deriveSessionKey(masterKey, header.sessionId)
            return try {
                val cipher = newCipher(Cipher.DECRYPT_MODE, sessionKey, header.sequence, direction)
                // The whole header is associated data, so altering any header byte, including the
                // type or value, makes doFinal throw.
                cipher.updateAAD(datagram, 0, HEADER_SIZE)
                Frame(header, cipher.doFinal(datagram, HEADER_SIZE, length - HEADER_SIZE))
            } catch (error: Exception) {
                // Every cipher failure, a tag mismatch included, surfaces as this same
                // ProtocolException.
                throw ProtocolException("Frame authentication failed", error)
            } finally {
                // The derived key is zeroed whether decryption succeeds or fails.
                sessionKey.fill(0)
            }
        }

        @Synchronized
        override fun close() {
            // The key is zeroed only once; later calls just leave closed set, and session and open
            // then throw IllegalStateException.
            if (!closed) masterKey.fill(0)
            closed = true
        }
    }

    class SessionCodec internal constructor(
        private val sessionKey: ByteArray,
        private val sessionId: Long,
    ) : AutoCloseable {
        private var closed = false
        /**
         * Separate caches keep seal and open from reinitialising each other's cipher; each is
         * created on first use.
         */
        private var sendCipher: Cipher? = null
        private var receiveCipher: Cipher? = null

        @Synchronized
        fun seal(
            type: MessageType,
            sequence: Long,
            value: Long = 0,
            flags: Int = 0,
            payload: ByteArray = ByteArray(0),
            direction: Direction,
        ): ByteArray {
            check(!closed) { "Session codec is closed" }
            // A payload of exactly 1152 bytes is accepted and yields a 1200-byte datagram.
            require(payload.size <= MAX_PAYLOAD_SIZE) {
                "Payload is ${payload.size} bytes; maximum is $MAX_PAYLOAD_SIZE"
            }
            // Header's checks on sequence and flags run here, before any encryption. Callers must
            // not reuse a sequence for the same direction within a session, because the GCM nonce
            // would repeat.
            val header = Header(type, flags, sessionId, sequence, value)
            val output = ByteArray(HEADER_SIZE + payload.size + TAG_SIZE)
            header.encodeInto(output)
            return try {
                val cipher = newCipher(
                    Cipher.ENCRYPT_MODE,
                    sessionKey,
                    sequence,
                    direction,
                    sendCipher ?: Cipher.getInstance("AES/GCM/NoPadding").also { sendCipher = it },
                )
                cipher.updateAAD(output, 0, HEADER_SIZE)
                // Writes the ciphertext and the 16-byte tag straight after the header, filling
                // output exactly.
                cipher.doFinal(payload, 0, payload.size, output, HEADER_SIZE)
                output
            } catch (error: Exception) {
                // Dropping the cached cipher after any failure makes the next call start from a
                // new instance.
                sendCipher = null
                throw error
            }
        }

        @Synchronized
        fun open(datagram: ByteArray, direction: Direction, length: Int = datagram.size): Frame {
            check(!closed) { "Session codec is closed" }
            if (length > datagram.size || length < HEADER_SIZE + TAG_SIZE || length > MAX_DATAGRAM_SIZE)
                throw ProtocolException("Invalid datagram size: ${datagram.size}")
            val header = Header.decode(datagram)
            // This check runs before decryption, so frames for other sessions are rejected without
            // using the key.
            if (header.sessionId != sessionId) throw ProtocolException("Frame belongs to another session")
            return try {
                val cipher = newCipher(
                    Cipher.DECRYPT_MODE,
                    sessionKey,
                    header.sequence,
                    direction,
                    receiveCipher ?: Cipher.getInstance("AES/GCM/NoPadding").also { receiveCipher = it },
                )
                cipher.updateAAD(datagram, 0, HEADER_SIZE)
                Frame(header, cipher.doFinal(datagram, HEADER_SIZE, length - HEADER_SIZE))
            } catch (error: Exception) {
                receiveCipher = null
                throw ProtocolException("Frame authentication failed", error)
            }
        }

        @Synchronized
        override fun close() {
            // Zeroes only this session's derived key, while the cached ciphers are released on
            // every call.
            if (!closed) sessionKey.fill(0)
            sendCipher = null
            receiveCipher = null
            closed = true
        }
    }

    /**
     * The 32-byte HMAC-SHA256 output serves directly as an AES-256 key. Mixing in the session ID
     * as 8 big-endian bytes gives each session a distinct key under one master key.
     */
    private fun deriveSessionKey(masterKey: ByteArray, sessionId: Long): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(masterKey, "HmacSHA256"))
        mac.update("GalsaNix session key v2".toByteArray(StandardCharsets.US_ASCII))
        mac.update(ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(sessionId).array())
        return mac.doFinal()
    }

    // 12-byte GCM nonce: 4-byte direction prefix followed by the 8-byte sequence number.
    private fun newCipher(
        mode: Int,
        sessionKey: ByteArray,
        sequence: Long,
        direction: Direction,
        cipher: Cipher = Cipher.getInstance("AES/GCM/NoPadding"),
    ): Cipher {
        // For sequence 1, the nonce is the four prefix bytes followed by 00 00 00 00 00 00 00 01.
        val nonce = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN)
            .putInt(direction.noncePrefix)
            .putLong(sequence)
            .array()
        // TAG_SIZE * 8 gives a 128-bit tag, matching the 16 bytes reserved after the payload.
        cipher.init(mode, SecretKeySpec(sessionKey, "AES"), GCMParameterSpec(TAG_SIZE * 8, nonce))
        return cipher
    }
}
