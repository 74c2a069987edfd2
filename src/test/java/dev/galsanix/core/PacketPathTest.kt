/*
 * Checks the packet path's parts with hand-built packets. PacketReorderer is tested for in-order
 * release, for gaps given up by age or by buffer size, and for its duplicate and single-path
 * counts. AdaptiveScheduler is tested for path choice by packet kind, by recorded round-trip times
 * and by queued reservations. Ipv4Cidr is tested for validation, overlap and its text form.
 * Reorderer packets are one-byte arrays holding their own sequence number, so ids reads the
 * release order back.
 */
package dev.galsanix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PacketPathTest {
    private fun bytes(vararg ids: Int) = ids.map { byteArrayOf(it.toByte()) }
    private fun ids(packets: List<ByteArray>) = packets.map { it[0].toInt() }

    /**
     * Builds a bare IPv4 header. 0x45 is version 4 with a 20-byte header, bytes 2 and 3 hold the
     * big-endian total length, and byte 9 is the protocol (1 ICMP, 6 TCP, 17 UDP). Every other
     * byte stays zero.
     */
    private fun ipv4(protocol: Int, size: Int = 28) = ByteArray(size).also {
        it[0] = 0x45
        it[2] = (size ushr 8).toByte()
        it[3] = size.toByte()
        it[9] = protocol.toByte()
    }

    @Test
    fun reordererHoldsAGapUntilItAgesOut() {
        val reorderer = PacketReorderer(maxBufferedPackets = 4, maxDelayNanos = 100)
        assertEquals(listOf(1), ids(reorderer.accept(1, bytes(1)[0], 0)))
        assertEquals(emptyList<Int>(), ids(reorderer.accept(3, bytes(3)[0], 10)))
        assertEquals(emptyList<Int>(), ids(reorderer.accept(4, bytes(4)[0], 20)))
        // Packet 3 has been held since time 10. At 109 that is 99, one short of maxDelayNanos 100,
        // so the gap at 2 still holds. At 110 it reaches 100, and 3 and 4 are released.
        assertEquals(emptyList<Int>(), ids(reorderer.flushExpired(109)))
        assertEquals(listOf(3, 4), ids(reorderer.flushExpired(110)))
        // The late packet is now behind the delivered ones.
        assertEquals(emptyList<Int>(), ids(reorderer.accept(2, bytes(2)[0], 120)))
        val diagnostics = reorderer.diagnostics()
        assertEquals(1L, diagnostics.skipped)
        assertEquals(1L, diagnostics.gapFlushes)
        assertEquals(1L, diagnostics.duplicates)
    }

    @Test
    fun reordererGivesUpAGapWhenTheBufferOverflowsAndDropsDuplicates() {
        val reorderer = PacketReorderer(maxBufferedPackets = 2, maxDelayNanos = Long.MAX_VALUE)
        assertEquals(emptyList<Int>(), ids(reorderer.accept(3, bytes(3)[0], 0)))
        assertEquals(emptyList<Int>(), ids(reorderer.accept(3, bytes(3)[0], 0)))
        assertEquals(emptyList<Int>(), ids(reorderer.accept(4, bytes(4)[0], 0)))
        // The second 3 is dropped as a duplicate, so 3 and 4 fill the two-slot buffer while 1 and
        // 2 are missing. Packet 5 overflows it, so the gap is given up: skipped counts 1 and 2,
        // and 3, 4, 5 go out in order.
        assertEquals(listOf(3, 4, 5), ids(reorderer.accept(5, bytes(5)[0], 0)))
        assertEquals(2L, reorderer.diagnostics().skipped)
        assertEquals(1L, reorderer.diagnostics().duplicates)
    }

    @Test
    fun singlePathPacketsReleaseEverythingBufferedBeforeThem() {
        val reorderer = PacketReorderer()
        assertEquals(emptyList<Int>(), ids(reorderer.accept(3, bytes(3)[0], 0)))
        assertEquals(emptyList<Int>(), ids(reorderer.accept(5, bytes(5)[0], 0)))
        // The unordered packet 2 comes out at once, after the buffered 3 and 5 that it flushes,
        // even though its number is lower. Afterwards 6 follows 5 directly.
        assertEquals(listOf(3, 5, 2), ids(reorderer.accept(2, bytes(2)[0], 0, ordered = false)))
        assertEquals(listOf(6), ids(reorderer.accept(6, bytes(6)[0], 0)))
        assertEquals(1L, reorderer.diagnostics().singlePathPackets)
    }

    @Test
    fun schedulerUsesTheOnlyPathAndBothForLatencySensitivePackets() {
        val scheduler = AdaptiveScheduler()
        assertEquals(PathSet.NONE, scheduler.choose(ipv4(17), PathSet.NONE, 0))
        assertEquals(PathSet.CELLULAR, scheduler.choose(ipv4(17), PathSet.CELLULAR, 0))
        assertEquals(PathSet.BOTH, scheduler.choose(ipv4(1), PathSet.BOTH, 0))
        // Byte 33 is the TCP flags byte (the 20-byte IP header plus offset 13). 0x02 is SYN, which
        // goes on both paths, while a bare ACK (0x10) goes on Wi-Fi alone.
        val syn = ipv4(6, 40).also { it[20 + 13] = 0x02 }
        assertEquals(PathSet.BOTH, scheduler.choose(syn, PathSet.BOTH, 0))
        val ack = ipv4(6, 40).also { it[20 + 13] = 0x10 }
        assertEquals(PathSet.WIFI, scheduler.choose(ack, PathSet.BOTH, 0))
    }

    @Test
    fun schedulerPicksThePathThatDeliversFirst() {
        val scheduler = AdaptiveScheduler()
        val bulk = ipv4(17, 1200)
        assertEquals(PathSet.WIFI, scheduler.choose(bulk, PathSet.BOTH, 0))
        repeat(20) { scheduler.recordRtt(PathKind.WIFI, 2_000.0) }
        assertEquals(PathSet.CELLULAR, scheduler.choose(bulk, PathSet.BOTH, 0))
        // Reservations queue on the chosen path, so a burst spills onto the other one.
        val burst = AdaptiveScheduler()
        val chosen = List(400) { burst.choose(bulk, PathSet.BOTH, 0) }
        assertEquals(PathSet.WIFI, chosen.first())
        assertTrue(PathSet.CELLULAR in chosen)
    }

    @Test
    fun cidrRefusesHostBitsAndDetectsOverlap() {
        assertThrows(ControlProtocolException::class.java) { Ipv4Cidr(byteArrayOf(10, 0, 0, 1), 24) }
        assertThrows(ControlProtocolException::class.java) { Ipv4Cidr(byteArrayOf(0, 0, 0, 0), 0) }
        val wide = Ipv4Cidr(byteArrayOf(10, 0, 0, 0), 8)
        val inside = Ipv4Cidr(byteArrayOf(10, 20, 0, 0), 16)
        val beside = Ipv4Cidr(byteArrayOf(11, 0, 0, 0), 8)
        assertTrue(wide.overlaps(inside))
        assertTrue(inside.overlaps(wide))
        assertFalse(wide.overlaps(beside))
        assertEquals("10.20.0.0/16", inside.toString())
    }
}
