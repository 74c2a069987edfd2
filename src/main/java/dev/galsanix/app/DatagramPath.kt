/*
 * Keeps one UDP tunnel path to the relay over a single Android Network, with a worker thread that
 * resolves the relay, opens a protected, network-bound non-blocking socket, sends hello and probe,
 * then decodes incoming frames until the socket is detached or authentication stops. After a
 * failure the thread waits a backoff delay and reconnects, taking the resolved addresses in turn.
 * WorkerResourceState holds the current socket and readiness, and `outgoing` pairs that socket
 * with its sender, so a send goes out only while both still match. Call start before anything is
 * expected to arrive; close stops the state, closes the socket and sender, interrupts the thread
 * and reports any readiness change.
 */
package dev.galsanix.app

import android.net.Network
import android.net.VpnService
import android.os.SystemClock
import android.util.Log
import dev.galsanix.core.BondProtocol
import dev.galsanix.core.PathCapacity
import dev.galsanix.core.PathKind
import dev.galsanix.core.PathObservation
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.io.InterruptedIOException
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.util.concurrent.atomic.AtomicReference

/**
 * onFrame runs on the worker thread; onReadyChanged can also run from close or from the sender's
 * error callback.
 */
internal class DatagramPath(
    val kind: PathKind,
    val network: Network,
    private val service: VpnService,
    private val config: TunnelConfig,
    private val codec: BondProtocol.SessionCodec,
    initialCapacity: PathCapacity,
    private val helloDatagram: () -> ByteArray,
    private val inboundDecoder: InboundFrameDecoder,
    private val nextSequence: () -> Long,
    private val onFrame: (DatagramPath, BondProtocol.Frame) -> Unit,
    private val onReadyChanged: () -> Unit,
    private val diagnostics: TunnelDiagnostics,
) : AutoCloseable {
    /**
     * Keeping the socket next to its sender lets send reject a sender left from an earlier socket.
     */
    private data class SocketSender(
        val socket: DatagramSocket,
        val sender: BufferedDatagramSender,
    )

    private val state = WorkerResourceState<DatagramSocket>()
    private val outgoing = AtomicReference<SocketSender?>()
    /**
     * Long.MIN_VALUE means no failure has been logged since the last authenticated frame, so the
     * next failure logs at once.
     */
    private var lastFailureLogMillis = Long.MIN_VALUE
    private val addressSelection = RoundRobinIndex()
    private val reconnectBackoff = ReconnectBackoff(
        INITIAL_RETRY_DELAY_MILLIS,
        MAX_RETRY_DELAY_MILLIS,
    )

    /**
     * Volatile so a capacity written by one thread is seen when another thread seals an
     * observation.
     */
    @Volatile
    private var capacity = initialCapacity

    fun isReady(): Boolean = state.isReady()

    private val thread = Thread(::run, "galsanix-${kind.name.lowercase()}")

    /**
     * The state must be running before the thread starts, or run would return at once; if the
     * thread cannot start, stop the state and close any socket it holds.
     */
    fun start() {
        state.start()
        try {
            thread.start()
        } catch (error: RuntimeException) {
            state.stop().resource?.close()
            throw error
        }
    }

    /**
     * With no current socket, completed(false) is called and false returned; otherwise the
     * sender's result is passed through.
     */
    fun send(
        datagram: ByteArray,
        completed: (Boolean) -> Unit = {},
    ): Boolean {
        val activeSocket = state.current()
        if (activeSocket == null) {
            completed(false)
            return false
        }
        return send(activeSocket, datagram, completed)
    }

    fun sendHello(): Boolean = send(helloDatagram())

    fun sendProbe(timestampNanos: Long): Boolean = send(
        codec.seal(
            type = BondProtocol.MessageType.PROBE,
            sequence = nextSequence(),
            value = timestampNanos,
            payload = byteArrayOf(kind.wireValue.toByte()),
            direction = BondProtocol.Direction.CLIENT_TO_SERVER,
        ),
    )

    /**
     * Example: 12.3456 ms gives 12345.6, truncated to 12345 µs; 0.0004 ms truncates to 0 and is
     * raised to 1.
     */
    fun sendObservation(rttMillis: Double): Boolean = send(
        codec.seal(
            type = BondProtocol.MessageType.PATH_OBSERVATION,
            sequence = nextSequence(),
            payload = PathObservation(
                path = kind,
                rttMicros = (rttMillis * 1_000.0)
                    .toLong()
                    .coerceIn(1L, PathObservation.MAX_RTT_MICROS),
                capacity = capacity,
            ).encode(),
            direction = BondProtocol.Direction.CLIENT_TO_SERVER,
        ),
    )

    fun updateCapacity(replacement: PathCapacity) {
        capacity = replacement
    }

    /**
     * Any exception from opening or receiving counts as a reconnect, and finally always detaches
     * the socket. If close interrupts the sleep while the state is still running, the loop retries
     * at once without waiting.
     */
    private fun run() {
        while (state.isRunning()) {
            var activeSocket: DatagramSocket? = null
            try {
                activeSocket = openSocket()
                receiveUntilDisconnected(activeSocket)
            } catch (error: Exception) {
                diagnostics.reconnect()
                if (state.isRunning()) reportReconnect(error)
            } finally {
                activeSocket?.let(::disconnect)
            }
            if (!state.isRunning()) return
            try {
                // The delay stays between 1000 and 8000 ms and is reset by any decoded frame, so
                // only attempts that never authenticate build up delay.
                Thread.sleep(reconnectBackoff.takeDelayMillis())
            } catch (error: InterruptedException) {
                if (!state.isRunning()) return
            }
        }
    }

    private fun openSocket(): DatagramSocket {
        // Resolution goes through this network and can block, so the running check below catches a
        // close that came meanwhile.
        val relayAddresses = network.getAllByName(config.relayHost)
        require(relayAddresses.isNotEmpty()) {
            "Relay hostname did not resolve on $kind"
        }
        if (!state.isRunning()) {
            throw InterruptedIOException("Path closed during DNS resolution")
        }
        // Opened through DatagramChannel so socket.channel exists for the non-blocking receive and
        // the selector.
        val socket = DatagramChannel.open().socket()
        // Once attached, the socket is owned by the state and must be torn down through disconnect.
        var published = false
        try {
            socket.bind(InetSocketAddress(0))
            // Buffer sizes are best effort; the kernel may grant less, and the sizes actually in
            // effect are reported below.
            runCatching { socket.receiveBufferSize = 4 * 1024 * 1024 }
            runCatching { socket.sendBufferSize = 4 * 1024 * 1024 }
            // VpnService.protect lets this socket's traffic bypass the VPN, so tunnel packets are
            // not routed back into the tunnel.
            check(service.protect(socket)) {
                "Could not protect the $kind tunnel socket"
            }
            network.bindSocket(socket)
            // Each reconnect takes the next resolved address, so one unreachable address does not
            // block every attempt.
            val relayAddress = nextAddress(relayAddresses)
            socket.connect(InetSocketAddress(relayAddress, config.relayPort))
            socket.channel.configureBlocking(false)
            diagnostics.socketBuffer(kind, socket.receiveBufferSize)
            diagnostics.socketSendBuffer(kind, socket.sendBufferSize)
            socket.soTimeout = RECEIVE_TIMEOUT_MILLIS

            val sender = BufferedDatagramSender(
                sink = ChannelDatagramSendSink(socket.channel),
                nowNanos = SystemClock::elapsedRealtimeNanos,
                onOutcome = diagnostics::sendOutcome,
                onBackpressure = diagnostics::sendBackpressure,
                onQueued = diagnostics::sendQueued,
                onError = { error ->
                    Log.w(TAG, "$kind UDP send failed", error)
                    disconnect(socket)
                },
                name = "galsanix-${kind.name.lowercase()}-send",
            )
            // The sender is published before attach so that, once attached, send finds it; if
            // attach fails, the catch retires it and closes the socket.
            outgoing.set(SocketSender(socket, sender))
            published = state.attach(socket)
            check(published) { "Path closed while opening its tunnel socket" }
            sender.start()
            // Hello goes first, then the probe; if either fails, the throw tears the socket down
            // through disconnect, since it is attached by then.
            check(send(socket, helloDatagram())) {
                "Could not send the $kind session hello"
            }
            check(sendProbe(SystemClock.elapsedRealtimeNanos())) {
                "Could not send the $kind authentication probe"
            }
            return socket
        } catch (error: Exception) {
            // Once attached, the socket must leave through disconnect so the state, the sender and
            // readiness stay consistent.
            if (published) {
                disconnect(socket)
            } else {
                retireSender(socket)
                socket.close()
            }
            throw error
        }
    }

    private fun receiveUntilDisconnected(socket: DatagramSocket) {
        Selector.open().use { selector ->
            socket.channel.register(selector, SelectionKey.OP_READ)
            receiveUntilDisconnected(socket, selector)
        }
    }

    private fun receiveUntilDisconnected(
        socket: DatagramSocket,
        selector: Selector,
    ) {
        // DatagramChannel.receive drops the bytes of a datagram beyond this buffer's size.
        val packet = ByteArray(1_201)
        val packetBuffer = ByteBuffer.wrap(packet)
        val liveness = AuthenticatedLiveness(
            AUTHENTICATION_DEADLINE_MILLIS,
        )
        // The loop throws SocketTimeoutException when liveness reports expiry, which sends run
        // into its reconnect path.
        liveness.begin(SystemClock.elapsedRealtime())
        while (state.isCurrent(socket)) {
            if (liveness.hasExpired(SystemClock.elapsedRealtime())) {
                throw SocketTimeoutException(
                    "$kind relay endpoint stopped authenticating traffic",
                )
            }
            packetBuffer.clear()
            // The non-blocking receive returns null when nothing is queued; the selector then
            // waits up to 1000 ms, and clearing its keys lets the next select block again.
            val sender = socket.channel.receive(packetBuffer)
            if (sender == null) {
                selector.select(RECEIVE_TIMEOUT_MILLIS.toLong())
                selector.selectedKeys().clear()
                continue
            }
            val byteCount = packetBuffer.position()
            diagnostics.datagram(kind, byteCount)
            // Frames that fail to decode are counted and dropped; they neither count as
            // authenticated traffic nor reset the backoff.
            val frame = diagnostics.measure(DiagnosticStage.DECODE) {
                try {
                    inboundDecoder.open(packet, byteCount)
                } catch (_: BondProtocol.ProtocolException) {
                    diagnostics.decodeFailure()
                    return@measure null
                }
            } ?: continue
            liveness.recordAuthenticatedTraffic(
                SystemClock.elapsedRealtime(),
            )
            reconnectBackoff.reset()
            lastFailureLogMillis = Long.MIN_VALUE
            // Another thread, such as the sender's error callback, may have detached the socket
            // while this frame was decoded.
            if (!state.isCurrent(socket)) return
            // If the readiness callback throws, the socket is dropped instead of staying ready
            // while the listener never saw the change.
            if (state.markReady(socket)) {
                if (!notifyReadyChanged()) {
                    disconnect(socket)
                    return
                }
            }
            diagnostics.measure(DiagnosticStage.FRAME) {
                try {
                    onFrame(this, frame)
                } catch (error: Exception) {
                    Log.e(TAG, "$kind frame callback failed; reconnecting", error)
                    disconnect(socket)
                    return
                }
            }
        }
    }

    private fun send(
        activeSocket: DatagramSocket,
        datagram: ByteArray,
        completed: (Boolean) -> Unit = {},
    ): Boolean {
        // Both the socket identity and isCurrent must hold, so a socket that was replaced or
        // detached gets no sends.
        val activeSender = outgoing.get()
            ?.takeIf { it.socket === activeSocket && state.isCurrent(activeSocket) }
        if (activeSender == null) {
            completed(false)
            return false
        }
        return activeSender.sender.send(datagram, completed)
    }

    private fun retireSender(socket: DatagramSocket) {
        val active = outgoing.get()?.takeIf { it.socket === socket } ?: return
        // compareAndSet lets only one of several racing callers close the sender.
        if (outgoing.compareAndSet(active, null)) active.sender.close()
    }

    /**
     * Detach, then close, then retire the sender, then notify, and notify only when detaching
     * changed readiness.
     */
    private fun disconnect(activeSocket: DatagramSocket) {
        val removal = state.detach(activeSocket)
        removal.resource?.close()
        retireSender(activeSocket)
        if (removal.readinessChanged) notifyReadyChanged()
    }

    /**
     * Exceptions from the callback are logged and turned into false so callers can decide to
     * disconnect.
     */
    private fun notifyReadyChanged(): Boolean = try {
        onReadyChanged()
        true
    } catch (error: Exception) {
        Log.e(TAG, "$kind readiness callback failed", error)
        false
    }

    private fun reportReconnect(error: Exception) {
        val nowMillis = SystemClock.elapsedRealtime()
        // Example: failures at t, t+10000 and t+35000 ms log at t and t+35000 only; the one at
        // t+10000 falls inside the 30000 ms window.
        if (
            lastFailureLogMillis != Long.MIN_VALUE &&
            nowMillis - lastFailureLogMillis < FAILURE_LOG_INTERVAL_MILLIS
        ) return
        lastFailureLogMillis = nowMillis
        diagnostics.event(
            nowMillis,
            "$kind path retry: ${error.javaClass.simpleName}",
        )
        Log.w(TAG, "$kind path failed; reconnecting", error)
    }

    private fun nextAddress(addresses: Array<InetAddress>): InetAddress =
        addresses[addressSelection.take(addresses.size)]

    /**
     * Interrupting the thread wakes a backoff sleep or a selector wait so run can see the stopped
     * state and return.
     */
    override fun close() {
        val removal = state.stop()
        removal.resource?.close()
        removal.resource?.let(::retireSender)
        thread.interrupt()
        inboundDecoder.close()
        if (removal.readinessChanged) notifyReadyChanged()
    }

    private companion object {
        const val TAG = "GalsaNixPath"
        /**
         * This bounds each selector wait, so the liveness and current-socket checks run at least
         * about once per second.
         */
        const val RECEIVE_TIMEOUT_MILLIS = 1_000
        const val AUTHENTICATION_DEADLINE_MILLIS = 8_000L
        const val INITIAL_RETRY_DELAY_MILLIS = 1_000L
        const val MAX_RETRY_DELAY_MILLIS = 8_000L
        const val FAILURE_LOG_INTERVAL_MILLIS = 30_000L
    }
}
