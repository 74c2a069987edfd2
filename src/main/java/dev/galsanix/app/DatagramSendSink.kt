package dev.galsanix.app

import java.io.IOException

/** Nonblocking datagram egress. */
internal interface DatagramSendSink : AutoCloseable {
    /** Attempts to send [datagram] and reports whether it was sent. */
    @Throws(IOException::class)
    fun trySend(datagram: ByteArray): Boolean

    /** Waits for the sink to become writable for up to [timeoutMillis]. */
    @Throws(IOException::class)
    fun awaitWritable(timeoutMillis: Long)
}
