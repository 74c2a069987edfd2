/*
 * Wraps a raw file descriptor for non-blocking packet reads and writes through Android's Os calls.
 * tryRead and tryWrite report "not now" with null or false when the call fails with EAGAIN or
 * EINTR. Callers are expected to follow that with awaitReadable or awaitWritable. Those wait in
 * poll for up to 100 ms and return whether or not the descriptor became ready. Every other errno
 * failure is rethrown as ErrnoException.
 */
package dev.galsanix.app

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import java.io.FileDescriptor
import java.io.InterruptedIOException

internal class AndroidPacketDescriptor(private val fd: FileDescriptor) : PacketDescriptor {
    override fun tryRead(buffer: ByteArray): Int? =
        retryable { Os.read(fd, buffer, 0, buffer.size) }

    override fun tryWrite(packet: ByteArray): Boolean {
        val written = retryable { Os.write(fd, packet, 0, packet.size) }
        if (written == null) return false
        // A short write throws IllegalStateException and is never retried, so each call either
        // writes the whole packet, returns false, or throws.
        check(written == packet.size) { "Partial TUN packet write" }
        return true
    }

    override fun awaitReadable() {
        awaitReady(OsConstants.POLLIN)
    }

    override fun awaitWritable() {
        awaitReady(OsConstants.POLLOUT)
    }

    /**
     * Turns only EAGAIN and EINTR into null, meaning "try again later"; a result of 0 or more
     * passes through unchanged.
     */
    private fun retryable(operation: () -> Int): Int? = try {
        operation()
    } catch (e: ErrnoException) {
        if (
            e.errno == OsConstants.EAGAIN ||
            e.errno == OsConstants.EINTR
        ) {
            null
        } else {
            throw e
        }
    }

    // Polls with a 100 ms timeout; an interrupted poll simply returns.
    private fun awaitReady(events: Int) {
        val entry = StructPollfd().apply {
            fd = this@AndroidPacketDescriptor.fd
            this.events = events.toShort()
        }
        try {
            // The poll result is discarded, so the caller cannot tell readiness from a timeout and
            // must simply retry its tryRead or tryWrite.
            Os.poll(arrayOf(entry), 100)
        } catch (e: ErrnoException) {
            if (e.errno != OsConstants.EINTR) throw e
        }
    }
}
