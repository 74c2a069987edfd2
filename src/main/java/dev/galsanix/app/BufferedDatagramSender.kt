/*
 * Writes datagrams to a sink in order. send tries a direct write only when nothing is queued, and
 * otherwise queues the bytes for one daemon worker that retries the head entry until it is
 * written, expires or the sender closes. A ReentrantLock guards the queue and the closed flag, and
 * every callback runs after the lock is released. Queued entries leave the queue only through the
 * worker, which start launches, or through close. Any sink exception closes the whole sender with
 * IO_ERROR.
 */
package dev.galsanix.app

import dev.galsanix.core.BondProtocol
import java.util.ArrayDeque
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class BufferedDatagramSender(
    private val sink: DatagramSendSink,
    private val nowNanos: () -> Long,
    private val onOutcome: (DatagramSendOutcome) -> Unit,
    private val onBackpressure: () -> Unit,
    private val onQueued: (Int) -> Unit,
    private val onError: (Exception) -> Unit,
    private val capacity: Int = 512,
    private val maxAgeNanos: Long = 100_000_000L,
    name: String = "galsanix-send",
) : AutoCloseable {
    /**
     * admitted holds the nowNanos reading taken when the entry was queued, and expiry is measured
     * from it.
     */
    private data class Pending(
        val bytes: ByteArray,
        val admitted: Long,
        val completed: (Boolean) -> Unit,
    )

    private val lock = ReentrantLock()
    private val work = lock.newCondition()
    private val pending = ArrayDeque<Pending>()
    private val worker = Thread(::drain, name).apply { isDaemon = true }
    private var closed = false

    init {
        require(capacity > 0 && maxAgeNanos > 0)
    }

    fun start() = worker.start()

    /**
     * Returns true when the datagram was written or queued. CLOSED, QUEUE_FULL and IO_ERROR return
     * false and complete the callback with false straight away.
     */
    fun send(datagram: ByteArray, completed: (Boolean) -> Unit = IGNORE): Boolean {
        require(datagram.size in 1..BondProtocol.MAX_DATAGRAM_SIZE)
        var outcome: DatagramSendOutcome?
        var admissionError: Exception? = null
        var notifyBackpressure = false
        var queuedDepth = 0
        lock.withLock {
            outcome = when {
                closed -> DatagramSendOutcome.CLOSED
                pending.size >= capacity -> DatagramSendOutcome.QUEUE_FULL
                else -> try {
                    // A direct write is tried only on an empty queue, so a new datagram never
                    // overtakes queued ones.
                    if (pending.isEmpty() && sink.trySend(datagram)) {
                        DatagramSendOutcome.SENT
                    } else {
                        // This is read before addLast, so onBackpressure fires only when the queue
                        // goes from empty to one entry.
                        notifyBackpressure = pending.isEmpty()
                        pending.addLast(Pending(datagram, nowNanos(), completed))
                        queuedDepth = pending.size
                        work.signal()
                        null
                    }
                } catch (error: Exception) {
                    admissionError = error
                    DatagramSendOutcome.IO_ERROR
                }
            }
        }
        if (notifyBackpressure) onBackpressure()
        if (outcome == null) onQueued(queuedDepth) else outcome?.complete(completed)
        admissionError?.fail()
        return outcome == null || outcome == DatagramSendOutcome.SENT
    }

    private fun drain() {
        try {
            while (true) {
                var sent: Pending
                var outcome: DatagramSendOutcome?
                var error: Exception? = null
                lock.withLock {
                    // The worker wakes on signal from send or on signalAll from close. If the
                    // sender has closed, the worker ends without touching the queue.
                    while (!closed && pending.isEmpty()) work.await()
                    if (closed) return
                    sent = pending.first
                    outcome = try {
                        when {
                            // The age check comes first, so an entry past maxAgeNanos is dropped
                            // as EXPIRED without another write attempt.
                            nowNanos() - sent.admitted >= maxAgeNanos -> DatagramSendOutcome.EXPIRED
                            sink.trySend(sent.bytes) -> DatagramSendOutcome.SENT
                            else -> null
                        }
                    } catch (sendError: Exception) {
                        error = sendError
                        DatagramSendOutcome.IO_ERROR
                    }
                    // An unsent head stays queued so that order is kept, and it is retried after
                    // the wait below.
                    if (outcome != null) pending.removeFirst()
                }
                if (outcome != null) {
                    outcome.complete(sent.completed)
                } else {
                    onBackpressure()
                    // Example: 3_200_000 ns left gives (3_200_000 + 999_999) / 1_000_000 = 4 ms.
                    // With 80 ms left the wait is capped at 25 ms. An entry that expired in the
                    // meantime still waits 1 ms.
                    val remainingNanos = maxOf(
                        maxAgeNanos - (nowNanos() - sent.admitted),
                        1L,
                    )
                    // Round the remaining age up to whole milliseconds, waiting at most 25 ms.
                    val waitMs = ((remainingNanos + 999_999L) / 1_000_000L).coerceIn(1L, 25L)
                    sink.awaitWritable(waitMs)
                }
                // The failing entry's callback has already run with IO_ERROR, and the close then
                // completes all remaining entries with IO_ERROR.
                error?.fail()
            }
        } catch (error: Exception) {
            // The interrupt sent by close can end await with an exception, so exceptions that
            // arrive after closing are not reported.
            if (lock.withLock { !closed }) error.fail()
        }
    }

    private fun DatagramSendOutcome.complete(completed: (Boolean) -> Unit) {
        onOutcome(this)
        completed(this == DatagramSendOutcome.SENT)
    }

    private fun Exception.fail() {
        closeWithReason(DatagramSendOutcome.IO_ERROR)
        onError(this)
    }

    override fun close() {
        closeWithReason(DatagramSendOutcome.CLOSED)
    }

    /**
     * The closed flag turns later close or failure calls into no-ops, so abandoned entries are
     * completed only by the first call and with its reason.
     */
    private fun closeWithReason(reason: DatagramSendOutcome) {
        val abandoned = lock.withLock {
            if (closed) return
            closed = true
            pending.toList().also {
                pending.clear()
                work.signalAll()
            }
        }
        // Errors from closing the sink are ignored so that the worker interrupt and the callbacks
        // still run.
        runCatching { sink.close() }
        worker.interrupt()
        abandoned.forEach { reason.complete(it.completed) }
    }

    private companion object {
        val IGNORE: (Boolean) -> Unit = {}
    }
}
