/*
 * Moves packets from submitting threads through a bounded queue to one daemon writer thread, which
 * calls write in queue order. Each packet keeps the epoch it was submitted under. replaceEpoch
 * swaps the epoch and clears the queue while holding the same lock the writer takes for each
 * packet, so no older-epoch packet is written after it returns. Nothing is written until start
 * runs the worker, and close stops it.
 */
package dev.galsanix.app

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Serializes accepted inbound packets so callback concurrency cannot reorder application streams.
 *
 * Packets carry the delivery epoch they were submitted under. Replacing the epoch clears the
 * queue, and packets from any other epoch are not written.
 */
internal class OrderedPacketDelivery(
    initialEpoch: Long,
    capacity: Int = 512,
    private val write: (ByteArray) -> Unit,
    private val onFailure: (Throwable) -> Unit,
    private val onQueueDrop: () -> Unit = {},
    private val diagnostics: TunnelDiagnostics? = null,
    private val nowNanos: () -> Long = System::nanoTime,
) : AutoCloseable {
    private data class Packet(val epoch: Long, val bytes: ByteArray, val queuedAt: Long?)

    private val queue = ArrayBlockingQueue<Packet>(capacity)
    private val deliveryLock = Any()
    private val closed = AtomicBoolean(false)
    @Volatile private var epoch = initialEpoch
    private var submissions = 0L
    private val worker = Thread(::run, "galsanix-tun-writer").apply {
        isDaemon = true
    }

    fun start() = worker.start()

    fun submit(sourceEpoch: Long, packets: List<ByteArray>) {
        // Packets from a stale epoch, or sent after close, are dropped without calling
        // onQueueDrop.
        if (closed.get() || epoch != sourceEpoch) return
        packets.forEach { packet ->
            val queuedAt = if (diagnostics?.sample(DiagnosticStage.QUEUE_WAIT) == true) nowNanos() else null
            // offer never blocks the caller; with every slot full the packet is discarded and
            // onQueueDrop runs.
            if (!queue.offer(Packet(sourceEpoch, packet, queuedAt))) onQueueDrop()
            submissions += 1
            if (submissions % 128L == 0L) diagnostics?.queueDepth(queue.size)
        }
    }

    fun replaceEpoch(replacement: Long) = synchronized(deliveryLock) {
        epoch = replacement
        queue.clear()
    }

    private fun run() {
        val batch = ArrayList<Packet>(32)
        try {
            while (!closed.get()) {
                batch += queue.take()
                // Up to 31 more packets join the one taken, so a batch holds at most 32.
                queue.drainTo(batch, 31)
                batch.forEach { packet ->
                    synchronized(deliveryLock) {
                        // Checked again for each packet because replaceEpoch or close can run
                        // while a batch is held.
                        if (!closed.get() && epoch == packet.epoch) {
                            packet.queuedAt?.let {
                                diagnostics?.timed(DiagnosticStage.QUEUE_WAIT, nowNanos() - it)
                            }
                            write(packet.bytes)
                        }
                    }
                }
                batch.clear()
            }
        } catch (error: InterruptedException) {
            // Interrupts and errors raised after close are expected and go unreported.
            if (!closed.get()) onFailure(error)
        } catch (error: Exception) {
            if (!closed.get()) onFailure(error)
        }
    }

    override fun close() {
        closed.set(true)
        queue.clear()
        worker.interrupt()
        // The worker skips joining its own thread; other callers wait at most two seconds.
        if (Thread.currentThread() != worker) worker.join(2_000)
    }
}
