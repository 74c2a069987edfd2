/*
 * Puts packets back in order by id. A packet whose id is next goes straight out. A later packet
 * waits in a sorted buffer until the gap fills, the buffer passes its limit, or the oldest waiting
 * entry ages past the delay; delivery then jumps to the lowest buffered id. An unordered packet
 * releases the whole buffer. Only accept and flushExpired run the release check, so a timed-out
 * gap with no new ordered packets waits for flushExpired.
 */
package dev.galsanix.core

import java.util.TreeMap
import kotlin.math.min

class PacketReorderer(
    startAt: Long = 1L,
    private val maxBufferedPackets: Int = 256,
    private val maxDelayNanos: Long = 25_000_000L
) {
    private val pending = TreeMap<Long, Pending>()
    private val packetIds = SequenceWindow()
    private val minimumId = startAt
    private var expected = startAt
    /**
     * Long.MAX_VALUE whenever the buffer is empty; otherwise the earliest receive time among
     * buffered entries.
     */
    private var oldestPendingAt = Long.MAX_VALUE
    private var skipped = 0L
    private var duplicates = 0L
    private var gapFlushes = 0L
    private var singlePathPackets = 0L

    data class Diagnostics(
        val buffered: Int,
        val skipped: Long,
        val duplicates: Long,
        val gapFlushes: Long,
        val singlePathPackets: Long = 0
    )

    @Synchronized
    fun diagnostics(): Diagnostics = Diagnostics(
        pending.size,
        skipped,
        duplicates,
        gapFlushes,
        singlePathPackets
    )

    @Synchronized
    fun accept(
        packetId: Long,
        payload: ByteArray,
        nowNanos: Long,
        ordered: Boolean = true
    ): List<ByteArray> {
        /**
         * Ids below startAt, or ids that packetIds rejects, are counted as duplicates before any
         * ordering check.
         */
        if (packetId < minimumId || !packetIds.accept(packetId)) {
            duplicates++
            return emptyList()
        }
        if (!ordered) return deliverSinglePath(packetId, payload)
        if (packetId < expected) {
            duplicates++
            return emptyList()
        }
        /**
         * The fast path applies only when nothing is buffered; otherwise the packet goes through
         * the buffer so that lower ids are delivered first.
         */
        if (packetId == expected && pending.isEmpty()) {
            expected = nextId(expected)
            return listOf(payload)
        }
        pending[packetId] = Pending(payload, nowNanos)
        oldestPendingAt = min(oldestPendingAt, nowNanos)
        return drain(nowNanos)
    }

    @Synchronized
    fun flushExpired(nowNanos: Long): List<ByteArray> = drain(nowNanos)

    /**
     * Buffered payloads come out first, then the new one, and expected moves past all of them.
     * Example: expected 5, buffer {7, 9}, single-path id 3 gives expected max(5, 4, 10) = 10 and
     * returns the payloads of 7, 9 and 3.
     */
    private fun deliverSinglePath(packetId: Long, payload: ByteArray): List<ByteArray> {
        singlePathPackets++
        expected = maxOf(
            expected,
            nextId(packetId),
            pending.lastKeyOrNull()?.let(::nextId) ?: expected
        )
        if (pending.isEmpty()) return listOf(payload)
        return ArrayList<ByteArray>(pending.size + 1).apply {
            for (entry in pending.values) add(entry.payload)
            pending.clear()
            oldestPendingAt = Long.MAX_VALUE
            add(payload)
        }
    }

    private fun TreeMap<Long, Pending>.lastKeyOrNull(): Long? =
        if (isEmpty()) null else lastKey()

    private fun drain(nowNanos: Long): List<ByteArray> {
        if (pending.isEmpty()) return emptyList()

        // Give up on the missing packet once the buffer is full or the oldest entry waited too long.
        val oldestAge = nowNanos - oldestPendingAt
        // The size check is strict, so a skip is forced only when the buffer holds
        // maxBufferedPackets + 1 entries.
        if (
            expected !in pending &&
            (pending.size > maxBufferedPackets || oldestAge >= maxDelayNanos)
        ) {
            // Example: expected 5, buffer {8, 9}, oldest entry 30 ms old with a 25 ms limit:
            // skipped grows by 3, expected becomes 8, and 8 and 9 are delivered, leaving expected
            // at 10.
            skipped += pending.firstKey() - expected
            gapFlushes++
            expected = pending.firstKey()
        }

        val ready = ArrayList<ByteArray>()
        while (true) {
            val entry = pending.remove(expected) ?: break
            ready.add(entry.payload)
            expected = nextId(expected)
        }
        // The oldest time is rescanned only after removals; insertions already update it through
        // min.
        if (ready.isNotEmpty()) {
            oldestPendingAt = pending.values.minOfOrNull(Pending::receivedAtNanos)
                ?: Long.MAX_VALUE
        }
        return ready
    }

    /**
     * Saturates instead of wrapping past Long.MAX_VALUE into negative ids.
     */
    private fun nextId(id: Long): Long = if (id == Long.MAX_VALUE) id else id + 1L
    private data class Pending(val payload: ByteArray, val receivedAtNanos: Long)
}
