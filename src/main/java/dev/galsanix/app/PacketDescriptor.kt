/*
 * Declares blocking waits for readability or writability, plus single read and write attempts on a
 * tunnel descriptor that may throw ErrnoException.
 */
package dev.galsanix.app

import android.system.ErrnoException
import java.io.InterruptedIOException

/** Packet operations GalsaNix uses on a tunnel file descriptor. */
interface PacketDescriptor {
    @Throws(ErrnoException::class)
    fun awaitReadable()

    @Throws(ErrnoException::class)
    fun awaitWritable()

    @Throws(ErrnoException::class, InterruptedIOException::class)
    fun tryRead(buffer: ByteArray): Int?

    @Throws(ErrnoException::class, InterruptedIOException::class)
    fun tryWrite(packet: ByteArray): Boolean
}
