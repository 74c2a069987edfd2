package dev.galsanix.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BondProtocolTest {
    private val key = ByteArray(32) { it.toByte() }

    @Test
    fun sealedFramesOpenInTheirDirectionOnly() {
        BondProtocol.WireCodec(key).use { wire ->
            val session = wire.session(7)
            val payload = byteArrayOf(1, 2, 3)
            val up = session.seal(BondProtocol.MessageType.DATA, 1, 9, 0, payload, BondProtocol.Direction.CLIENT_TO_SERVER)
            val frame = wire.open(up, BondProtocol.Direction.CLIENT_TO_SERVER)
            assertEquals(BondProtocol.Header(BondProtocol.MessageType.DATA, 0, 7, 1, 9), frame.header)
            assertArrayEquals(payload, frame.payload)
            val down = session.seal(BondProtocol.MessageType.DATA, 1, payload = payload, direction = BondProtocol.Direction.SERVER_TO_CLIENT)
            assertArrayEquals(payload, session.open(down, BondProtocol.Direction.SERVER_TO_CLIENT).payload)
            assertThrows(BondProtocol.ProtocolException::class.java) {
                wire.open(up, BondProtocol.Direction.SERVER_TO_CLIENT)
            }
        }
    }

    @Test
    fun sessionsUseTheirOwnKeysAndRefuseTamperedOrForeignFrames() {
        BondProtocol.WireCodec(key).use { wire ->
            val first = wire.session(1)
            val second = wire.session(2)
            val a = first.seal(BondProtocol.MessageType.PROBE, 5, direction = BondProtocol.Direction.SERVER_TO_CLIENT)
            val b = second.seal(BondProtocol.MessageType.PROBE, 5, direction = BondProtocol.Direction.SERVER_TO_CLIENT)
            // Same header fields but another session id and key: the ciphertext tags differ.
            assertFalse(a.copyOfRange(32, a.size).contentEquals(b.copyOfRange(32, b.size)))
            assertThrows(BondProtocol.ProtocolException::class.java) {
                second.open(a, BondProtocol.Direction.SERVER_TO_CLIENT)
            }
            val tampered = a.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
            assertThrows(BondProtocol.ProtocolException::class.java) {
                first.open(tampered, BondProtocol.Direction.SERVER_TO_CLIENT)
            }
            val headerTampered = a.copyOf().also { it[31] = 1 }
            assertThrows(BondProtocol.ProtocolException::class.java) {
                wire.open(headerTampered, BondProtocol.Direction.SERVER_TO_CLIENT)
            }
            BondProtocol.WireCodec(ByteArray(32)).use { other ->
                assertThrows(BondProtocol.ProtocolException::class.java) {
                    other.open(a, BondProtocol.Direction.SERVER_TO_CLIENT)
                }
            }
        }
    }

    @Test
    fun sequenceWindowRefusesReplaysZeroAndTooOld() {
        val window = SequenceWindow(4)
        assertFalse(window.accept(0))
        assertTrue(window.accept(1))
        assertFalse(window.accept(1))
        assertTrue(window.accept(6))
        assertTrue(window.accept(3))
        // 6 - 4 = 2: sequence 2 is behind the window's tail.
        assertFalse(window.accept(2))
        assertTrue(window.accept(5))
        assertFalse(window.accept(5))
    }
}
