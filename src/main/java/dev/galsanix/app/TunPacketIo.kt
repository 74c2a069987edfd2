/*
 * Reads and writes packets on a PacketDescriptor through non-blocking tries, waiting for readiness
 * between attempts; a shared cancelled flag, set by cancel, ends both loops with
 * InterruptedIOException.
 */
package dev.galsanix.app

import android.system.ErrnoException
import java.io.InterruptedIOException
import java.util.concurrent.atomic.AtomicBoolean

class TunPacketIo(private val descriptor: PacketDescriptor, private val nowMillis: () -> Long) {
    private val cancelled = AtomicBoolean(false)

    fun cancel() {
        cancelled.set(true)
    }

    @Throws(ErrnoException::class, InterruptedIOException::class)
    fun read(buffer: ByteArray): Int {
        while (!cancelled.get()) {
            val count = descriptor.tryRead(buffer)
            if (count != null) return count
            // A null count means no packet was ready, and a cancel is seen only after this wait
            // returns.
            descriptor.awaitReadable()
        }
        throw InterruptedIOException("TUN reader cancelled")
    }

    @Throws(ErrnoException::class, InterruptedIOException::class)
    fun write(packet: ByteArray) {
        // Backpressure is absorbed for at most one second.
        val deadline = nowMillis() + 1_000L
        while (!cancelled.get()) {
            if (descriptor.tryWrite(packet)) return
            // The deadline is fixed before the first try: starting at 5000 ms gives 6000, so a
            // failed try at or after 6000 throws.
            if (nowMillis() >= deadline) throw InterruptedIOException("TUN write stalled for one second")
            descriptor.awaitWritable()
        }
        throw InterruptedIOException("TUN writer cancelled")
    }
}
