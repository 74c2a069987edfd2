/*
 * Sends whole UDP datagrams through a channel and waits on a private selector when the channel
 * cannot take more data.
 */
package dev.galsanix.app

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector

class ChannelDatagramSendSink(
    private val channel: DatagramChannel,
) : DatagramSendSink {
    private val selector = Selector.open()

    init {
        try {
            // Registration fails unless the channel is in non-blocking mode, so the selector is
            // closed before the error is rethrown.
            channel.register(selector, SelectionKey.OP_WRITE)
        } catch (cause: Exception) {
            selector.close()
            throw cause
        }
    }

    /**
     * Zero bytes written means the send buffer is full and the caller should wait. A partial count
     * is thrown as an error.
     */
    override fun trySend(datagram: ByteArray): Boolean {
        val written = channel.write(ByteBuffer.wrap(datagram))
        return when (written) {
            datagram.size -> true
            0 -> false
            else -> throw IOException("Partial UDP datagram write")
        }
    }

    override fun awaitWritable(timeoutMillis: Long) {
        selector.select(timeoutMillis)
        // Clearing the selected keys lets the next select report readiness again.
        selector.selectedKeys().clear()
    }

    /**
     * Only the selector is closed here. The channel stays open.
     */
    override fun close() {
        selector.wakeup()
        selector.close()
    }
}
