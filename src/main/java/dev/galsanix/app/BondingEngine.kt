/*
 * Bonds Wi-Fi and cellular datagram paths into one VPN tunnel: a reader thread takes IPv4 packets
 * from the tun descriptor, plans and seals each under the current epoch, and sends it on the paths
 * the scheduler picks. Inbound frames from every path reach onFrame, which drives the handshake,
 * the replay checks, reordering and ordered delivery back to the tun. Paths, epoch, policy,
 * available networks and the scheduler calls made here are guarded by pathLock. A single timer
 * thread flushes the reorderer and maintains paths, and a single control thread runs egress
 * repository operations. Epochs move from a proposal awaiting HELLO_ACK to an active session, and
 * are replaced by a fresh proposal when the handshake deadline or the probe-ack watchdog expires;
 * start must run first, and close tears everything down once.
 */
package dev.galsanix.app

import android.net.Network
import android.os.ParcelFileDescriptor
import android.util.Log

import dev.galsanix.core.AdaptiveScheduler
import dev.galsanix.core.BondProtocol
import dev.galsanix.core.ControlEnvelope
import dev.galsanix.core.HandshakeDeadline
import dev.galsanix.core.Ipv4Packet
import dev.galsanix.core.PacketReorderer
import dev.galsanix.core.PathKind
import dev.galsanix.core.PathSet
import dev.galsanix.core.ProbeAckWatchdog
import dev.galsanix.core.RouteRuleMutation
import dev.galsanix.core.SequenceWindow
import dev.galsanix.core.SessionHandshake

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class BondingEngine(
    private val service: BondVpnService,
    private val tun: ParcelFileDescriptor,
    private val config: TunnelConfig,
    initialProposalId: Long,
    private val freshSessionId: () -> Long,
    private val nowNanos: () -> Long,
    private val onEgressStateChanged: (EgressUiState) -> Unit,
    private val onFatalError: (TunnelEngine, EngineFailure) -> Unit,
    private val diagnostics: TunnelDiagnostics
) : TunnelEngine {
    /**
     * Cleared by reportFatal, cancelIo and close; most loops and callbacks check it together with
     * closed before doing any work.
     */
    private val running = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    /**
     * Set by the first reportFatal call, so a failure seen later on another thread is not reported
     * a second time.
     */
    private val fatalReported = AtomicBoolean(false)
    /**
     * Derives the per-session codecs through session(sessionId) for every epoch and decoder, and
     * is closed near the end of close.
     */
    private val wireCodec = BondProtocol.WireCodec(config.masterKey)
    private val scheduler = AdaptiveScheduler()
    private val egressRepository = EgressRepository()
    /**
     * At most one path per kind, each built for the epoch that was current when
     * reconcilePathsLocked created it; guarded by pathLock.
     */
    private val paths = linkedMapOf<PathKind, DatagramPath>()
    private val pathLock = Any()
    private var pathPolicy = config.pathPolicy
    /**
     * Already filtered through pathPolicy; when it is empty, the deadline and watchdog checks are
     * told there is no recovery path.
     */
    private var availableNetworks: Map<PathKind, AvailableNetwork<Network>> = emptyMap()
    /**
     * Every session id ever used goes through reserve here, which answers RESERVED, ALREADY_USED,
     * INVALID or CAPACITY_EXHAUSTED.
     */
    private val sessionIds = SessionIdLedger(initialProposalId)
    private var epoch: TransportEpoch = proposalEpoch(initialProposalId)

    /**
     * The clock passed to the tun I/O is in milliseconds, from nanoseconds divided by 1_000_000.
     */
    private val tunIo = TunPacketIo(AndroidPacketDescriptor(tun.fileDescriptor)) {
        nowNanos() / 1_000_000
    }
    /**
     * Inbound packets are submitted tagged with the session id they came from, and
     * replaceEpochLocked tells it about every epoch switch; write failures go to reportFatal.
     */
    private val tunDelivery = OrderedPacketDelivery(
        initialEpoch = epoch.sessionId,
        write = ::writeTun,
        onFailure = { reportFatal(EngineFailure.TUN_WRITE_FAILED, it) },
        onQueueDrop = diagnostics::queueDrop,
        diagnostics = diagnostics,
        nowNanos = nowNanos
    )

    /**
     * One daemon thread runs both periodic tasks serially, so flushReorderer and maintainPaths
     * never run at the same time.
     */
    private val timer: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "galsanix-timer").apply { isDaemon = true }
        }
    /**
     * A single thread runs repository operations in submission order and without pathLock held.
     */
    private val controlExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "galsanix-control").apply { isDaemon = true }
        }
    private val networkTracker = NetworkTracker(
        context = service,
        onChanged = ::onNetworksChanged,
        onFailure = { reportFatal(EngineFailure.UNDERLYING_NETWORK_UPDATE_FAILED, it) }
    )
    /**
     * Not marked daemon; close interrupts it and joins it for up to WORKER_STOP_TIMEOUT_MILLIS.
     */
    private val tunReader = Thread(::readTun, "galsanix-tun-reader")

    override fun start() {
        // The compareAndSet makes start do nothing if already running, and the closed check makes
        // it do nothing after close.
        if (closed.get() || !running.compareAndSet(false, true)) return
        event("Engine started")
        publishEgressState(egressRepository.snapshot())
        networkTracker.start(config.pathPolicy.enabledKinds())
        tunDelivery.start()
        tunReader.start()
        // The reorderer is flushed every 10 ms; path maintenance starts immediately and repeats
        // every PROBE_INTERVAL_SECONDS, each inside runGuarded so a thrown error becomes
        // TIMER_TASK_FAILED.
        timer.scheduleWithFixedDelay({ runGuarded(EngineFailure.TIMER_TASK_FAILED) { flushReorderer() } }, 10, 10, TimeUnit.MILLISECONDS)
        timer.scheduleWithFixedDelay({ runGuarded(EngineFailure.TIMER_TASK_FAILED) { maintainPaths() } }, 0, PROBE_INTERVAL_SECONDS, TimeUnit.SECONDS)
    }

    private fun readTun() {
        // One buffer is reused for every read, so each packet is copied to its exact size before
        // it is handed to sendPacket.
        val packet = ByteArray(TunnelConfig.VPN_MTU)
        try {
            while (running.get()) {
                val waitSampled = diagnostics.sample(DiagnosticStage.TUN_READ_WAIT)
                val waitStarted = if (waitSampled) nowNanos() else 0L
                val size = try {
                    tunIo.read(packet)
                } catch (error: Exception) {
                    // An exception after cancelIo, close or an earlier fatal report has cleared
                    // running is treated as shutdown and not reported.
                    if (running.get()) reportFatal(EngineFailure.TUN_READ_TERMINATED, error)
                    return
                } finally {
                    if (waitSampled) diagnostics.timed(DiagnosticStage.TUN_READ_WAIT, nowNanos() - waitStarted)
                }
                // A negative size ends the loop; a zero size is skipped and the next read follows.
                if (size < 0) return
                if (size > 0) sendPacket(packet.copyOf(size))
            }
        } finally {
            // Any other exit while still running, including an exception thrown by sendPacket, is
            // reported here with no cause.
            if (running.get() && !closed.get()) reportFatal(EngineFailure.TUN_READ_TERMINATED, null)
        }
    }

    /**
     * Each valid packet gets exactly one upload result: either the completion reports once all
     * selected paths finish, or, when planning or sealing returns null or throws before accepted
     * is set, the finally block reports failure.
     */
    private fun sendPacket(packet: ByteArray) {
        if (!Ipv4Packet.isValid(packet, BondProtocol.MAX_PAYLOAD_SIZE)) return
        diagnostics.uploaded(packet.size)
        val sampled = diagnostics.sample(DiagnosticStage.UPLOAD)
        val started = if (sampled) nowNanos() else 0L
        var accepted = false
        try {
            val plan = planUpload(packet) ?: return
            val outbound = sealUpload(plan, packet) ?: return
            // The completion expects one callback per selected path; for example Wi-Fi and
            // cellular both chosen gives a count of 2.
            val completion = UploadCompletion(
                (if (outbound.wifi != null) 1 else 0) + (if (outbound.cellular != null) 1 else 0)
            ) { diagnostics.uploadResult(packet.size, it) }
            accepted = true
            outbound.wifi?.let { sendPrepared(outbound, it) { sent -> completion.pathCompleted(sent) } }
            outbound.cellular?.let { sendPrepared(outbound, it) { sent -> completion.pathCompleted(sent) } }
        } finally {
            if (!accepted) diagnostics.uploadResult(packet.size, false)
            if (sampled) diagnostics.timed(DiagnosticStage.UPLOAD, nowNanos() - started)
        }
    }

    /**
     * Returns null when stopped, when no active epoch exists, before any authenticated traffic, or
     * when the scheduler selects no path; otherwise the sequence and packet id are taken while
     * pathLock is held.
     */
    private fun planUpload(packet: ByteArray): UploadPlan? {
        val lockSampled = diagnostics.sample(DiagnosticStage.UPLOAD_LOCK)
        val lockStarted = if (lockSampled) nowNanos() else 0L
        synchronized(pathLock) {
            if (lockSampled) diagnostics.timed(DiagnosticStage.UPLOAD_LOCK, nowNanos() - lockStarted)
            if (closed.get() || !running.get()) return null
            val activeEpoch = epoch as? ActiveEpoch ?: return null
            // The watchdog only records authenticated traffic from DATA frames and path-matching
            // PROBE_ACKs in onFrame, so uploads wait for the first of these.
            if (!activeEpoch.watchdog.hasAuthenticatedTraffic()) return null
            val wifi = paths[PathKind.WIFI]?.takeIf(DatagramPath::isReady)
            val cellular = paths[PathKind.CELLULAR]?.takeIf(DatagramPath::isReady)
            val selected = scheduler.choose(
                packet,
                PathSet.available(wifi != null, cellular != null),
                nowNanos()
            )
            if (selected.isEmpty) return null
            val packetId = activeEpoch.nextPacketId.getAndIncrement()
            // The counter wraps past Long.MAX_VALUE to a negative value, which stops uploads with
            // an error instead of reusing ids.
            if (packetId <= 0L) error("Packet ID space exhausted")
            // FLAG_DUPLICATED marks a packet sent over more than one path.
            val flags = if (selected.size > 1) BondProtocol.FLAG_DUPLICATED else 0
            return UploadPlan(
                epoch = activeEpoch,
                sequence = activeEpoch.takeSequence(),
                packetId = packetId,
                flags = flags,
                wifi = if (selected.contains(PathKind.WIFI)) wifi else null,
                cellular = if (selected.contains(PathKind.CELLULAR)) cellular else null
            )
        }
    }

    /**
     * Sealing runs outside pathLock; if it throws after the epoch was replaced or the engine
     * closed, the packet is dropped with null, otherwise the error is rethrown and ends the reader
     * thread.
     */
    private fun sealUpload(plan: UploadPlan, packet: ByteArray): OutboundPacket? {
        val sealSampled = diagnostics.sample(DiagnosticStage.SEAL)
        val sealStarted = if (sealSampled) nowNanos() else 0L
        return try {
            val datagram = plan.epoch.codec.seal(
                type = BondProtocol.MessageType.DATA,
                sequence = plan.sequence,
                value = plan.packetId,
                flags = plan.flags,
                payload = packet,
                direction = BondProtocol.Direction.CLIENT_TO_SERVER
            )
            OutboundPacket(plan.epoch, datagram, plan.wifi, plan.cellular)
        } catch (error: Exception) {
            if (!closed.get() && synchronized(pathLock) { epoch === plan.epoch }) throw error
            null
        } finally {
            if (sealSampled) diagnostics.timed(DiagnosticStage.SEAL, nowNanos() - sealStarted)
        }
    }

    private fun sendPrepared(
        outbound: OutboundPacket,
        path: DatagramPath?,
        completed: (Boolean) -> Unit = {}
    ): Boolean {
        // A missing path counts as a failed send and reaches the completion immediately.
        if (path == null) {
            completed(false)
            return false
        }
        val sendSampled = diagnostics.sample(DiagnosticStage.UDP_SEND)
        val sendStarted = if (sendSampled) nowNanos() else 0L
        val accepted = try {
            path.send(outbound.datagram, completed)
        } finally {
            if (sendSampled) diagnostics.timed(DiagnosticStage.UDP_SEND, nowNanos() - sendStarted)
        }
        if (accepted) return true
        // A refused send is charged to the scheduler only if the epoch and the path are still
        // current, so a torn-down path does not count against its replacement.
        synchronized(pathLock) {
            if (epoch === outbound.epoch && paths[path.kind] === path) scheduler.recordFailure(path.kind)
        }
        return false
    }

    /**
     * Frames are ignored unless they come from the current epoch and the path currently stored for
     * their kind; a session-id reservation failure is reported only after pathLock is released.
     */
    private fun onFrame(
        sourceEpoch: TransportEpoch,
        sourcePath: DatagramPath,
        frame: BondProtocol.Frame
    ) {
        var ready: List<ByteArray> = emptyList()
        val now = nowNanos()
        val lockSampled = diagnostics.sample(DiagnosticStage.FRAME_LOCK)
        val lockStarted = if (lockSampled) nowNanos() else 0L
        var reservationFailed = false
        synchronized(pathLock) {
            if (lockSampled) {
                diagnostics.timed(DiagnosticStage.FRAME_LOCK, nowNanos() - lockStarted)
            }
            if (closed.get() || !running.get() || epoch !== sourceEpoch || paths[sourcePath.kind] !== sourcePath) return
            when (sourceEpoch) {
                is ProposalEpoch -> {
                    // A HELLO_ACK matching the proposal carries the session id chosen by the other
                    // side; only a fresh reservation installs the active epoch, seeding its replay
                    // window with the acknowledgment's sequence, while ALREADY_USED and INVALID
                    // leave the proposal in place to time out.
                    if (SessionHandshake.isMatchingHelloAck(sourceEpoch.sessionId, frame)) {
                        when (sessionIds.reserve(frame.header.sessionId)) {
                            SessionIdReservation.RESERVED -> installActiveEpochLocked(
                                frame.header.sessionId,
                                frame.header.sequence
                            )
                            SessionIdReservation.CAPACITY_EXHAUSTED -> reservationFailed = true
                            SessionIdReservation.ALREADY_USED,
                            SessionIdReservation.INVALID -> Unit
                        }
                    }
                }
                is ActiveEpoch -> {
                    // Every frame in an active epoch must carry its session id and pass the replay
                    // window before any type is handled.
                    if (frame.header.sessionId != sourceEpoch.sessionId ||
                        !sourceEpoch.replayWindow.accept(frame.header.sequence)
                    ) {
                        diagnostics.replayRejected()
                        return
                    }
                    when (frame.header.type) {
                        BondProtocol.MessageType.DATA -> {
                            diagnostics.received(frame.payload.size)
                            sourceEpoch.watchdog.recordAuthenticatedTraffic()
                            // Ordering is requested only when more than one path is ready; for
                            // example Wi-Fi ready and cellular not ready gives a count of 1 and
                            // ordered false.
                            val activePathCount = paths.values.count { it.isReady() }
                            ready = sourceEpoch.reorderer.accept(
                                packetId = frame.header.value,
                                payload = frame.payload,
                                nowNanos = now,
                                ordered = activePathCount > 1
                            )
                        }
                        BondProtocol.MessageType.PROBE_ACK -> {
                            // The payload must be the one-byte wire value of the path the ack
                            // arrived on, and the header value is treated as a send time in
                            // nanoseconds; for example a difference of 25_000_000 ns records 25.0
                            // ms, and a non-positive difference records nothing.
                            val pathIdentity = byteArrayOf(sourcePath.kind.wireValue.toByte())
                            if (!frame.payload.contentEquals(pathIdentity)) return
                            sourceEpoch.watchdog.recordAuthenticatedTraffic()
                            val eventLoopRtt = now - frame.header.value
                            if (eventLoopRtt > 0L) {
                                scheduler.recordRtt(sourcePath.kind, eventLoopRtt / 1_000_000.0)
                            }
                            // The first valid PROBE_ACK of the epoch enables control traffic and
                            // tells the repository that the session is authenticated.
                            if (!sourceEpoch.controlReady) {
                                sourceEpoch.controlReady = true
                                submitControl(sourceEpoch.sessionId) {
                                    egressRepository.onSessionAuthenticated(now)
                                }
                            }
                        }
                        BondProtocol.MessageType.CONTROL -> {
                            // Control frames before that first probe ack are dropped; a malformed
                            // one is reported to the repository, and a null envelope is ignored.
                            if (!sourceEpoch.controlReady) return
                            val envelope = try {
                                EgressControlTransport.decodeAuthenticatedActiveFrame(frame)
                            } catch (_: IllegalArgumentException) {
                                submitControl(sourceEpoch.sessionId) {
                                    egressRepository.rejectMalformedControl(
                                        "The relay sent invalid egress control data"
                                    )
                                }
                                return
                            }
                            envelope?.let { decoded ->
                                submitControl(sourceEpoch.sessionId) {
                                    egressRepository.receive(decoded, now)
                                }
                            }
                        }
                        BondProtocol.MessageType.HELLO,
                        BondProtocol.MessageType.HELLO_ACK,
                        BondProtocol.MessageType.PROBE,
                        BondProtocol.MessageType.PATH_OBSERVATION -> Unit
                    }
                }
            }
            // Runs for every frame that reaches this point, with an empty list when the reorderer
            // released nothing.
            tunDelivery.submit(sourceEpoch.sessionId, ready)
        }
        if (reservationFailed) {
            reportFatal(EngineFailure.SESSION_ID_SAFETY_LIMIT, null)
        }
    }

    /**
     * Every 10 ms, packets whose reorder wait has expired at the current time are released to
     * delivery under the active session id.
     */
    private fun flushReorderer() {
        synchronized(pathLock) {
            if (closed.get() || !running.get()) return
            val activeEpoch = epoch as? ActiveEpoch ?: return
            tunDelivery.submit(activeEpoch.sessionId, activeEpoch.reorderer.flushExpired(nowNanos()))
        }
    }

    private fun writeTun(packet: ByteArray) {
        // Packets over the MTU are never written to the tun.
        if (!running.get() || !Ipv4Packet.isValid(packet, TunnelConfig.VPN_MTU)) return
        val writeSampled = diagnostics.sample(DiagnosticStage.TUN_WRITE)
        val writeStarted = if (writeSampled) nowNanos() else 0L
        try {
            tunIo.write(packet)
            diagnostics.delivered(packet.size)
        } catch (error: Exception) {
            // A write failure is fatal unless the engine is already stopping.
            if (running.get()) reportFatal(EngineFailure.TUN_WRITE_FAILED, error)
        } finally {
            if (writeSampled) diagnostics.timed(DiagnosticStage.TUN_WRITE, nowNanos() - writeStarted)
        }
    }

    /**
     * Works in three short pathLock sections, a diagnostics report, a snapshot of the epoch and
     * paths, and an expiry decision, while hellos, probes and observations are sent without
     * holding the lock.
     */
    private fun maintainPaths() {
        if (closed.get() || !running.get()) return
        synchronized(pathLock) {
            (epoch as? ActiveEpoch)?.let { diagnostics.reorderStatus(it.reorderer.diagnostics()) }
        }
        val now = nowNanos()
        val snapshot = synchronized(pathLock) {
            if (closed.get() || !running.get()) return
            epoch to paths.values.toList()
        }
        val (snapshotEpoch, activePaths) = snapshot
        // True once at least one path accepted its hello or probe
        var probeSent = false
        for (path in activePaths) {
            if (closed.get() || !running.get()) return
            val accepted = try {
                when (snapshotEpoch) {
                    is ProposalEpoch -> path.sendHello()
                    is ActiveEpoch -> {
                        // In an active epoch a path that is not ready resends its hello, but only
                        // the probe's result counts as acceptance.
                        if (!path.isReady()) path.sendHello()
                        val sent = path.sendProbe(now)
                        val rtt = synchronized(pathLock) { scheduler.estimatedRttMillis(path.kind) }
                        path.sendObservation(rtt)
                        sent
                    }
                }
            } catch (error: Exception) {
                val currentEpoch = synchronized(pathLock) { epoch === snapshotEpoch }
                // A send error is swallowed as not accepted once the epoch has changed or the
                // engine closed; otherwise it is rethrown and runGuarded turns it into
                // TIMER_TASK_FAILED.
                if (!currentEpoch || closed.get()) false else throw error
            }
            if (!accepted) {
                synchronized(pathLock) {
                    if (epoch === snapshotEpoch && paths[path.kind] === path) {
                        scheduler.recordFailure(path.kind)
                    }
                }
            }
            if (accepted) probeSent = true
        }
        val expireEpoch = synchronized(pathLock) {
            if (closed.get() || !running.get() || epoch !== snapshotEpoch) return
            when (snapshotEpoch) {
                is ProposalEpoch ->
                    snapshotEpoch.takeIf {
                        // A proposal expires by its handshake deadline, which is also told whether
                        // any network is still available.
                        it.deadline.expired(now, availableNetworks.isNotEmpty())
                    }
                is ActiveEpoch -> {
                    // The watchdog only learns of probes when at least one path accepted one in
                    // this pass.
                    if (probeSent) snapshotEpoch.watchdog.recordProbeSent(now)
                    if (snapshotEpoch.controlReady) {
                        submitControl(snapshotEpoch.sessionId) { egressRepository.tick(now) }
                    }
                    snapshotEpoch.takeIf {
                        it.watchdog.shouldRotate(
                            nowNanos = now,
                            hasRecoveryPath = availableNetworks.isNotEmpty()
                        )
                    }
                }
            }
        }
        // Rotation runs after the lock is released because it first draws and reserves a new
        // session id.
        expireEpoch?.let(::rotateExpiredEpoch)
    }

    /**
     * The replacement id is reserved before taking pathLock, then the epoch identity and its
     * expiry are checked again, since a probe ack or another rotation may have arrived meanwhile;
     * only then is a new proposal installed.
     */
    private fun rotateExpiredEpoch(expiredEpoch: TransportEpoch) {
        if (closed.get() || !running.get()) return
        val replacementId = nextDistinctSessionId(expiredEpoch.sessionId) ?: run {
            reportFatal(EngineFailure.SESSION_ID_SAFETY_LIMIT, null)
            return
        }
        synchronized(pathLock) {
            if (closed.get() || !running.get() || epoch !== expiredEpoch) return
            val now = nowNanos()
            val hasRecoveryPath = availableNetworks.isNotEmpty()
            val stillExpired = when (expiredEpoch) {
                is ProposalEpoch -> expiredEpoch.deadline.expired(now, hasRecoveryPath)
                is ActiveEpoch -> expiredEpoch.watchdog.shouldRotate(now, hasRecoveryPath)
            }
            if (!stillExpired) return
            replaceEpochLocked(proposalEpoch(replacementId))
        }
        updateUnderlyingNetworks()
    }

    /**
     * Networks are filtered by the current policy, their capacities are given to the scheduler,
     * and paths are rebuilt to match before the platform's underlying networks are updated.
     */
    private fun onNetworksChanged(networks: Map<PathKind, AvailableNetwork<Network>>) {
        event("Available paths: ${networks.keys.joinToString()}")
        synchronized(pathLock) {
            if (closed.get() || !running.get()) return
            availableNetworks = pathPolicy.permittedNetworks(networks)
            availableNetworks.forEach { (kind, network) ->
                scheduler.recordCapacity(kind, network.capacity)
            }
            reconcilePathsLocked()
        }
        updateUnderlyingNetworks()
    }

    override fun updatePathPolicy(policy: PathPolicy) {
        if (closed.get() || !running.get()) return
        synchronized(pathLock) {
            pathPolicy = policy
            // Filters the already filtered set, so a kind dropped by an earlier policy returns
            // only when the tracker next reports networks.
            availableNetworks = policy.permittedNetworks(availableNetworks)
            reconcilePathsLocked()
        }
        updateUnderlyingNetworks()
        // The tracker is told the new enabled kinds after the local state is updated; a failure
        // here is fatal.
        runCatching { networkTracker.updateEnabledPaths(policy.enabledKinds()) }
            .onFailure { reportFatal(EngineFailure.UNDERLYING_NETWORK_UPDATE_FAILED, it) }
    }

    /**
     * Every caller holds pathLock; the ActiveEpoch constructor throws if the HELLO_ACK sequence is
     * rejected by its replay window.
     */
    private fun installActiveEpochLocked(sessionId: Long, helloAckSequence: Long) {
        if (closed.get() || !running.get()) return
        replaceEpochLocked(ActiveEpoch(sessionId, wireCodec.session(sessionId), helloAckSequence))
    }

    /**
     * Order matters: delivery switches to the new session first, an authenticated session is
     * reported lost, all paths bound to the old epoch are closed, the old codec is closed, and new
     * paths are built for the replacement.
     */
    private fun replaceEpochLocked(replacement: TransportEpoch) {
        event("Session transition: ${epoch::class.java.simpleName} -> ${replacement::class.java.simpleName}")
        val previous = epoch
        tunDelivery.replaceEpoch(replacement.sessionId)
        if (previous is ActiveEpoch && previous.controlReady) {
            submitControl(previous.sessionId) { egressRepository.onSessionLost() }
        }
        paths.values.forEach(DatagramPath::close)
        paths.clear()
        previous.close()
        epoch = replacement
        reconcilePathsLocked()
    }

    private fun reconcilePathsLocked() {
        if (closed.get() || !running.get()) return
        // A path is kept, with its capacity updated, only if the available network for its kind is
        // the same network; every other path is closed and removed.
        paths.entries.removeIf { (kind, path) ->
            val desired = availableNetworks[kind]
            if (desired?.network == path.network) {
                path.updateCapacity(desired.capacity)
                false
            } else {
                path.close()
                true
            }
        }
        // Captured once so every callback of the new path names this epoch, which onFrame compares
        // against the current one.
        val sessionEpoch = epoch
        availableNetworks.forEach { (kind, network) ->
            if (kind !in paths) {
                val path = DatagramPath(
                    kind = kind,
                    network = network.network,
                    service = service,
                    config = config,
                    codec = sessionEpoch.codec,
                    initialCapacity = network.capacity,
                    helloDatagram = { sessionEpoch.helloDatagram(kind) },
                    inboundDecoder = sessionEpoch.newInboundDecoder(wireCodec),
                    nextSequence = sessionEpoch::takeSequence,
                    onFrame = { sourcePath, frame -> onFrame(sessionEpoch, sourcePath, frame) },
                    onReadyChanged = ::updateUnderlyingNetworks,
                    diagnostics = diagnostics
                )
                path.start()
                paths[kind] = path
            }
        }
    }

    private fun updateUnderlyingNetworks() {
        synchronized(pathLock) {
            if (closed.get() || !running.get()) return
            // Wi-Fi is listed before cellular; with no available network the array is empty, and a
            // false result from the service is fatal.
            val networks = listOf(PathKind.WIFI, PathKind.CELLULAR)
                .mapNotNull { availableNetworks[it]?.network }
                .toTypedArray()
            if (!service.setUnderlyingNetworks(networks)) {
                reportFatal(EngineFailure.UNDERLYING_NETWORK_UPDATE_FAILED, null)
            }
        }
    }

    private fun proposalEpoch(sessionId: Long): ProposalEpoch {
        // The handshake deadline starts counting from the moment the proposal is created.
        return ProposalEpoch(sessionId, wireCodec.session(sessionId), nowNanos())
    }

    /**
     * Draws up to MAX_SESSION_ID_ATTEMPTS candidates, skipping one equal to the previous id and
     * retrying used or invalid ones; capacity exhaustion stops at once, and for example 16 draws
     * all equal to the previous id return null.
     */
    private fun nextDistinctSessionId(previous: Long): Long? {
        repeat(MAX_SESSION_ID_ATTEMPTS) {
            val candidate = freshSessionId()
            if (candidate == previous) return@repeat
            when (sessionIds.reserve(candidate)) {
                SessionIdReservation.RESERVED -> return candidate
                SessionIdReservation.ALREADY_USED,
                SessionIdReservation.INVALID -> Unit
                SessionIdReservation.CAPACITY_EXHAUSTED -> return null
            }
        }
        return null
    }

    override fun applyEgress(selection: EgressSelection) {
        // With no authenticated session the id is null, so the repository still runs and its state
        // is published, but sendControl sends nothing.
        submitControl(controlSessionId()) { egressRepository.apply(selection, nowNanos()) }
    }

    override fun refreshEgress() {
        submitControl(controlSessionId()) { egressRepository.refresh(nowNanos()) }
    }

    override fun retryEgress() {
        submitControl(controlSessionId()) { egressRepository.retry(nowNanos()) }
    }

    override fun mutateRoute(mutation: RouteRuleMutation) {
        submitControl(controlSessionId()) { egressRepository.mutateRoute(mutation, nowNanos()) }
    }

    private fun controlSessionId(): Long? = synchronized(pathLock) {
        (epoch as? ActiveEpoch)
            ?.takeIf(ActiveEpoch::controlReady)
            ?.sessionId
    }

    private fun submitControl(
        expectedSessionId: Long?,
        operation: () -> EgressRepositoryUpdate
    ) {
        // An execute rejected because the executor was shut down by close is not reported;
        // operation and send failures become CONTROL_TASK_FAILED, and the new state is published
        // before outbound records are sent.
        if (closed.get()) return
        runCatching {
            controlExecutor.execute {
                if (closed.get()) return@execute
                runCatching(operation)
                    .onFailure { reportFatal(EngineFailure.CONTROL_TASK_FAILED, it) }
                    .onSuccess { update ->
                        if (closed.get()) return@onSuccess
                        publishEgressState(update.state)
                        runCatching { sendControl(expectedSessionId, update.outbound) }
                            .onFailure { reportFatal(EngineFailure.CONTROL_TASK_FAILED, it) }
                    }
            }
        }.onFailure { error ->
            if (!closed.get()) reportFatal(EngineFailure.CONTROL_TASK_FAILED, error)
        }
    }

    /**
     * Records are encoded outside the lock but sealed inside it, and nothing is sent if the
     * session changed or lost control readiness; each record goes to every ready path, and a
     * missing path simply returns false.
     */
    private fun sendControl(expectedSessionId: Long?, outbound: List<ControlEnvelope>) {
        if (outbound.isEmpty() || expectedSessionId == null) return
        val records = outbound.map(EgressControlTransport::encodeRequest)
        val packets = synchronized(pathLock) {
            if (closed.get() || !running.get()) return
            val activeEpoch = epoch as? ActiveEpoch ?: return
            if (!activeEpoch.controlReady || expectedSessionId != activeEpoch.sessionId) return
            val ready = paths.values.filter(DatagramPath::isReady)
            records.map { record ->
                val datagram = EgressControlTransport.sealRequest(
                    record,
                    activeEpoch.codec,
                    activeEpoch.takeSequence()
                )
                OutboundPacket(
                    epoch = activeEpoch,
                    datagram = datagram,
                    wifi = ready.firstOrNull { it.kind == PathKind.WIFI },
                    cellular = ready.firstOrNull { it.kind == PathKind.CELLULAR }
                )
            }
        }
        packets.forEach { packet ->
            sendPrepared(packet, packet.wifi)
            sendPrepared(packet, packet.cellular)
        }
    }

    private fun publishEgressState(state: EgressUiState) {
        // Errors thrown by the state callback are swallowed so they cannot fail the engine.
        runCatching { onEgressStateChanged(state) }
    }

    private fun runGuarded(failure: EngineFailure, action: () -> Unit) {
        if (closed.get() || !running.get()) return
        runCatching(action).onFailure { reportFatal(failure, it) }
    }

    private fun event(message: String) {
        diagnostics.event(nowNanos() / 1_000_000, message)
    }

    /**
     * Acts once and never after close: stops I/O, unblocks the reader and tells the owner,
     * swallowing errors from that callback; it releases no other resources.
     */
    private fun reportFatal(failure: EngineFailure, cause: Throwable?) {
        if (closed.get() || !fatalReported.compareAndSet(false, true)) return
        Log.e("GalsaNixEngine", "Engine failed: $failure", cause)
        event("Failure: $failure (${cause?.javaClass?.simpleName ?: "no exception"})")
        running.set(false)
        tunIo.cancel()
        runCatching { onFatalError(this, failure) }
    }

    override fun cancelIo() {
        // Only stops I/O; threads, paths and codecs are still released by close.
        running.set(false)
        tunIo.cancel()
    }

    /**
     * Runs once: stops the flags and the tun I/O, then delivery, the timer, the tracker, paths and
     * epoch under the lock, and the control executor, before the final state, the codec, the
     * descriptor and the reader thread.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        running.set(false)
        tunIo.cancel()
        tunDelivery.close()
        timer.shutdownNow()
        runCatching { timer.awaitTermination(WORKER_STOP_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS) }
        networkTracker.close()
        synchronized(pathLock) {
            paths.values.forEach(DatagramPath::close)
            paths.clear()
            availableNetworks = emptyMap()
            epoch.close()
        }
        controlExecutor.shutdownNow()
        runCatching {
            controlExecutor.awaitTermination(WORKER_STOP_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
        }
        // Called directly here because the control executor is already shut down.
        publishEgressState(egressRepository.onSessionLost().state)
        wireCodec.close()
        runCatching { tun.close() }
        tunReader.interrupt()
        // Joining from the reader thread itself would only wait out the timeout.
        if (Thread.currentThread() !== tunReader) {
            runCatching { tunReader.join(WORKER_STOP_TIMEOUT_MILLIS) }
        }
    }

    /**
     * Holds the session id, the codec and a sequence counter shared by every path of the epoch;
     * closing the epoch closes its codec.
     */
    sealed class TransportEpoch(
        val sessionId: Long,
        val codec: BondProtocol.SessionCodec,
        firstSequence: Long
    ) : AutoCloseable {
        private val nextSequence = AtomicLong(firstSequence)

        abstract fun helloDatagram(path: PathKind): ByteArray
        abstract fun newInboundDecoder(wireCodec: BondProtocol.WireCodec): InboundFrameDecoder

        fun takeSequence(): Long {
            val value = nextSequence.getAndIncrement()
            // After Long.MAX_VALUE the counter wraps to a negative value, which throws instead of
            // reusing a sequence.
            if (value <= 0L) error("Sequence space exhausted")
            return value
        }

        override fun close() = codec.close()
    }

    /**
     * The hello is sealed once with sequence 1 and resent unchanged on every path and tick, so the
     * counter starts at 2 and never reissues 1.
     */
    private class ProposalEpoch(
        sessionId: Long,
        codec: BondProtocol.SessionCodec,
        startedAtNanos: Long
    ) : TransportEpoch(sessionId, codec, firstSequence = 2L) {
        val deadline = HandshakeDeadline(startedAtNanos, PROPOSAL_TIMEOUT_NANOS)
        private val hello = codec.seal(
            type = BondProtocol.MessageType.HELLO,
            sequence = 1L,
            direction = BondProtocol.Direction.CLIENT_TO_SERVER
        )

        override fun helloDatagram(path: PathKind): ByteArray = hello

        override fun newInboundDecoder(wireCodec: BondProtocol.WireCodec): InboundFrameDecoder {
            return HandshakeFrameDecoder(wireCodec)
        }
    }

    /**
     * Starts its own sequence counter at 1 under the new session codec; the replay window is
     * seeded with the acknowledged sequence so that same sequence is rejected when seen again, and
     * controlReady is read and written only under pathLock.
     */
    private class ActiveEpoch(
        sessionId: Long,
        codec: BondProtocol.SessionCodec,
        acknowledgedServerSequence: Long
    ) : TransportEpoch(sessionId, codec, firstSequence = 1L) {
        val nextPacketId = AtomicLong(1L)
        val replayWindow = SequenceWindow().apply {
            if (!accept(acknowledgedServerSequence)) error("Invalid HELLO_ACK sequence")
        }
        val reorderer = PacketReorderer()
        val watchdog = ProbeAckWatchdog(PROBE_ACK_TIMEOUT_NANOS)
        var controlReady = false

        /**
         * Each call seals a new hello with a fresh sequence and the path's one-byte wire value as
         * payload.
         */
        override fun helloDatagram(path: PathKind): ByteArray = codec.seal(
            type = BondProtocol.MessageType.HELLO,
            sequence = takeSequence(),
            payload = byteArrayOf(path.wireValue.toByte()),
            direction = BondProtocol.Direction.CLIENT_TO_SERVER
        )

        override fun newInboundDecoder(wireCodec: BondProtocol.WireCodec): InboundFrameDecoder {
            return SessionFrameDecoder(wireCodec.session(sessionId))
        }
    }

    /**
     * Carries the values reserved under pathLock so sealing can run after the lock is released.
     */
    private data class UploadPlan(
        val epoch: ActiveEpoch,
        val sequence: Long,
        val packetId: Long,
        val flags: Int,
        val wifi: DatagramPath?,
        val cellular: DatagramPath?
    )

    /**
     * The epoch lets sendPrepared charge a failure only while this epoch is still current.
     */
    private data class OutboundPacket(
        val epoch: ActiveEpoch,
        val datagram: ByteArray,
        val wifi: DatagramPath?,
        val cellular: DatagramPath?
    )

    private companion object {
        const val PROBE_INTERVAL_SECONDS = 2L
        /**
         * Twelve seconds for a proposal to receive its HELLO_ACK.
         */
        const val PROPOSAL_TIMEOUT_NANOS = 12_000_000_000L
        /**
         * Eight seconds, four probe intervals, for the watchdog timeout.
         */
        const val PROBE_ACK_TIMEOUT_NANOS = 8_000_000_000L
        const val MAX_SESSION_ID_ATTEMPTS = 16
        const val WORKER_STOP_TIMEOUT_MILLIS = 500L
    }
}
