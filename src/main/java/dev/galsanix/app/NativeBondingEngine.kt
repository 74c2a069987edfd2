/*
 * Runs a bonded VPN tunnel through a native packet session. A single control thread polls the
 * native handle every 100 ms for events and counters, feeds control events into an egress
 * repository, and publishes the repository's state to the UI callback and its outbound requests
 * back through the native session. Network changes from the tracker are filtered by the path
 * policy, and each permitted path kind gets a protected relay socket handed to native code. A path
 * is detached when its network goes away or it stops being healthy, then retried with backoff. The
 * stopped flag, set by cancelIo, turns every later entry point into a no-op.
 */
package dev.galsanix.app

import android.net.Network
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.util.Log

import dev.galsanix.core.PathKind
import dev.galsanix.core.RouteRuleMutation

import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class NativeBondingEngine(
    private val service: BondVpnService,
    private val tun: ParcelFileDescriptor,
    private val config: TunnelConfig,
    initialProposalId: Long,
    private val nowNanos: () -> Long,
    private val onEgressStateChanged: (EgressUiState) -> Unit,
    private val onFatalError: (TunnelEngine, EngineFailure) -> Unit,
    private val diagnostics: TunnelDiagnostics,
) : TunnelEngine {
    private val nativeSession = NativePacketSession(tun.fd, config.masterKey, initialProposalId)
    /**
     * closed makes close run once; stopped is checked at every entry; failed lets fatal report
     * only the first failure.
     */
    private val closed = AtomicBoolean(false)
    private val stopped = AtomicBoolean(false)
    private val failed = AtomicBoolean(false)
    /**
     * Poll, reconcile and every dispatched operation run on this one thread, so bindings,
     * attempts, retryAt, activeSession and the repository need no lock after start.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "galsanix-native-control")
    }
    private val repository = EgressRepository()
    private val admissionLock = Any()
    /**
     * Volatile because tracker callbacks and updatePathPolicy write these under admissionLock
     * while the worker reads them without it.
     */
    @Volatile private var policy = config.pathPolicy
    @Volatile private var networks: Map<PathKind, AvailableNetwork<Network>> = emptyMap()
    /**
     * Networks whose socket native code currently holds, per kind; guarded by admissionLock.
     */
    private val attachedNetworks = linkedMapOf<PathKind, Network>()
    private var activeSession: Long? = null
    /**
     * Last list given to setUnderlyingNetworks, so Android is called only when the list changes.
     */
    private var underlyingNetworks: List<Network> = emptyList()

    /**
     * installedNanos drives the one-second never-attached check; lastHealthyNanos is refreshed
     * whenever the ready bit is seen.
     */
    private data class Binding(
        val available: AvailableNetwork<Network>,
        var lastHealthyNanos: Long,
        val installedNanos: Long,
    )

    private val bindings = linkedMapOf<PathKind, Binding>()
    /**
     * Consecutive failures per kind, reset when the path reports ready; also chooses which
     * resolved relay address to try.
     */
    private val attempts = linkedMapOf<PathKind, Int>()
    /**
     * Earliest nanoTime at which a detached or failed kind may be attached again.
     */
    private val retryAt = linkedMapOf<PathKind, Long>()
    private val tracker =
        NetworkTracker(service, { networksChanged(it) }, { fatal(it) })

    override fun start() {
        event("Rust v2 engine started")
        diagnostics.nativeSnapshot = NativeCounters(LongArray(34)).snapshot(this)
        onEgressStateChanged(repository.snapshot())
        tracker.start(policy.enabledKinds())
        // No initial delay, 100 ms between runs; guarded turns any exception into fatal.
        worker.scheduleWithFixedDelay({ guarded(::poll) }, 0L, 100L, TimeUnit.MILLISECONDS)
    }

    private fun poll() {
        val (events, counters) = nativeSession.withHandle { handle ->
            NativePacketBridge.events(handle) to
                NativeCounters(NativePacketBridge.snapshot(handle))
        }
        diagnostics.nativeSnapshot = counters.snapshot(this)
        events.forEach {
            receiveEvent(it)
            // A Failed event can call cancelIo, so the remaining events are dropped.
            if (stopped.get()) return
        }
        // error throws, and guarded reports it as NATIVE_PIPELINE_FAILED.
        if (counters.failed) error("Rust packet worker terminated")
        maintainBindings(counters)
        // The repository is ticked only while a session is authenticated.
        activeSession?.let { publish(repository.tick(nowNanos())) }
        reconcileNetworks()
    }

    private fun receiveEvent(bytes: ByteArray) {
        val event = try {
            decodeNativeEvent(bytes)
        } catch (_: IllegalArgumentException) {
            publish(repository.rejectMalformedControl("The relay sent invalid egress control data"))
            return
        }
        when (event) {
            is NativeEvent.Ready -> {
                activeSession = event.session
                event("Native session authenticated")
                publish(repository.onSessionAuthenticated(nowNanos()))
            }
            is NativeEvent.Lost -> {
                activeSession = null
                event("Native session recovery")
                publish(repository.onSessionLost())
            }
            is NativeEvent.Control -> if (event.session == activeSession) {
                publish(repository.receive(event.envelope, nowNanos()))
            }
            is NativeEvent.Failed -> when (event.reason) {
                "session ID safety limit", "reused or invalid session ID" -> {
                    cancelIo()
                    onFatalError(this, EngineFailure.SESSION_ID_SAFETY_LIMIT)
                }
                else -> error(event.reason)
            }
        }
    }

    /**
     * Runs on the tracker's thread: native sockets on vanished networks are cut at once under the
     * lock, while bindings are cleaned later on the worker.
     */
    private fun networksChanged(available: Map<PathKind, AvailableNetwork<Network>>) {
        if (stopped.get()) return
        runCatching {
            synchronized(admissionLock) {
                networks = policy.permittedNetworks(available)
                invalidateUnavailableSockets()
            }
            dispatch { reconcileNetworks() }
        }.onFailure(::fatal)
    }

    private fun invalidateUnavailableSockets() {
        // Iterates a copy so entries can be removed; the setPath arguments match detach.
        attachedNetworks.toMap().forEach { (kind, attached) ->
            if (networks[kind]?.network != attached) {
                nativeSession.withHandle { handle ->
                    NativePacketBridge.setPath(handle, kind.wireValue, -1, 1, 1)
                }
                attachedNetworks.remove(kind)
            }
        }
    }

    private fun maintainBindings(counters: NativeCounters) {
        val now = nowNanos()
        bindings.toMap().forEach { (kind, binding) ->
            // Each path kind owns one bit in the native ready/attached masks.
            val bit = 1 shl (kind.wireValue - 1)
            if (counters.readyMask and bit != 0) {
                binding.lastHealthyNanos = now
                attempts[kind] = 0
            }
            // The path was installed over a second ago and native code still does not report it
            // attached.
            val neverReady = counters.attachedMask and bit == 0 &&
                now - binding.installedNanos > 1_000_000_000L
            // No ready report for ten seconds.
            val stale = now - binding.lastHealthyNanos >= 10_000_000_000L
            if (neverReady || stale) {
                detach(kind)
                diagnostics.reconnect()
                event("Native ${kind.name} path reconnecting")
                // retryDelay also bumps attempts, so each reconnect lengthens the next wait.
                retryAt[kind] = now + retryDelay(kind)
            }
        }
    }

    private fun reconcileNetworks() {
        // Bindings whose network changed or disappeared are dropped before new ones are attached.
        bindings.toMap().forEach { (kind, binding) ->
            if (networks[kind]?.network != binding.available.network) detach(kind)
        }
        // Wi-Fi comes before cellular; other kinds are not reported to Android.
        val ordered = listOf(PathKind.WIFI, PathKind.CELLULAR)
            .mapNotNull { networks[it]?.network }
        if (ordered != underlyingNetworks) {
            // A rejection throws and ends as a fatal failure.
            check(service.setUnderlyingNetworks(ordered.toTypedArray())) {
                "Android rejected native underlying networks"
            }
            underlyingNetworks = ordered
        }
        networks.forEach { (kind, available) ->
            val existing = bindings[kind]
            if (existing != null) {
                // A capacity change updates native code in place without reopening the socket.
                if (existing.available.capacity != available.capacity) {
                    nativeSession.withHandle { handle -> NativePacketBridge.updateCapacity(
                        handle,
                        kind.wireValue,
                        available.capacity.upstreamKbps.toInt(),
                        available.capacity.downstreamKbps.toInt(),
                    )}
                    bindings[kind] = existing.copy(available = available)
                }
                return@forEach
            }
            // Kinds still inside their backoff window are skipped until a later poll.
            if (nowNanos() < (retryAt[kind] ?: 0L)) return@forEach
            // Failures from DNS, socket opening or the lock-time recheck only schedule a retry;
            // after stop they are dropped silently.
            runCatching { attach(kind, available) }.onFailure { error ->
                if (stopped.get()) return@forEach
                diagnostics.reconnect()
                event("Native ${kind.name} socket unavailable (${error.javaClass.simpleName})")
                retryAt[kind] = nowNanos() + retryDelay(kind)
            }
        }
    }

    @Throws(ErrnoException::class, IOException::class)
    private fun attach(kind: PathKind, available: AvailableNetwork<Network>) {
        // Resolves through the chosen network so the lookup uses that path.
        val addresses = available.network.getAllByName(config.relayHost)
        require(addresses.isNotEmpty()) { "Relay DNS returned no addresses" }
        check(!stopped.get()) { "Engine stopped during DNS resolution" }
        // Rotates addresses by failure count: three attempts with two addresses picks index 1.
        val address = addresses[(attempts[kind] ?: 0) % addresses.size]
        openProtectedNativeSocket(
            service,
            available.network,
            address,
            config.relayPort,
        ).use { socket ->
            synchronized(admissionLock) {
                // DNS and socket setup ran without the lock, so the network and policy are
                // rechecked before native code gets the fd.
                check(!stopped.get() &&
                    networks[kind]?.network == available.network &&
                    policy.allows(kind)) { "Network changed while opening native socket" }
                nativeSession.withHandle { handle ->
                    NativePacketBridge.setPath(
                        handle,
                        kind.wireValue,
                        socket.fd,
                        available.capacity.upstreamKbps.toInt(),
                        available.capacity.downstreamKbps.toInt(),
                    )
                }
                attachedNetworks[kind] = available.network
            }
        }
        val now = nowNanos()
        // Both timestamps start now, so the stale and never-attached windows begin fresh.
        bindings[kind] = Binding(available, now, now)
        event("Native ${kind.name} socket attached")
    }

    private fun detach(kind: PathKind) {
        synchronized(admissionLock) {
            nativeSession.withHandle { handle ->
                NativePacketBridge.setPath(handle, kind.wireValue, -1, 1, 1)
            }
            attachedNetworks.remove(kind)
        }
        bindings.remove(kind)
    }

    // Exponential backoff: 1s, 2s, 4s, 8s, then capped at 16s.
    private fun retryDelay(kind: PathKind): Long {
        // failures 0 gives 1 s, 2 gives 4 s, and 4 or more gives 16 s; the stored count stops at
        // 17.
        val failures = (attempts[kind] ?: 0).coerceAtMost(16)
        attempts[kind] = failures + 1
        return (1L shl failures.coerceAtMost(4)) * 1_000_000_000L
    }

    override fun updatePathPolicy(policy: PathPolicy) {
        if (stopped.get()) return
        runCatching {
            synchronized(admissionLock) {
                this.policy = policy
                networks = policy.permittedNetworks(networks)
                invalidateUnavailableSockets()
            }
            dispatch {
                reconcileNetworks()
                // The tracker learns the new enabled kinds only after the worker has reconciled.
                tracker.updateEnabledPaths(this.policy.enabledKinds())
            }
        }.onFailure(::fatal)
    }

    override fun applyEgress(selection: EgressSelection) {
        // Egress operations are queued to the worker so the repository is only touched from that
        // thread.
        dispatch { publish(repository.apply(selection, nowNanos())) }
    }

    override fun refreshEgress() { dispatch { publish(repository.refresh(nowNanos())) } }
    override fun retryEgress() { dispatch { publish(repository.retry(nowNanos())) } }
    override fun mutateRoute(mutation: RouteRuleMutation) {
        dispatch { publish(repository.mutateRoute(mutation, nowNanos())) }
    }

    private fun publish(update: EgressRepositoryUpdate) {
        onEgressStateChanged(update.state)
        // Without an authenticated session the state is still shown but outbound envelopes are
        // dropped.
        val session = activeSession ?: return
        update.outbound.forEach { envelope ->
            val request = EgressControlTransport.encodeRequest(envelope)
            nativeSession.withHandle { handle ->
                NativePacketBridge.sendControl(handle, session, request.requestId.value, request.payload)
            }
        }
    }

    private fun dispatch(operation: () -> Unit) {
        if (stopped.get()) return
        try {
            worker.execute { guarded(operation) }
        } catch (error: Throwable) {
            // After shutdownNow, execute rejects tasks; that is only treated as fatal while the
            // engine is still running.
            if (!stopped.get()) fatal(error)
        }
    }

    private fun guarded(operation: () -> Unit) {
        if (stopped.get()) return
        runCatching(operation).onFailure(::fatal)
    }

    internal fun fatal(error: Throwable) {
        // Later failures, and any after stop, are ignored.
        if (stopped.get() || !failed.compareAndSet(false, true)) return
        Log.e("GalsaNixNative", "Native engine failed", error)
        event("Native engine failure (${error.javaClass.simpleName})")
        cancelIo()
        onFatalError(this, EngineFailure.NATIVE_PIPELINE_FAILED)
    }

    private fun event(message: String) {
        // Timestamps are logged in milliseconds.
        diagnostics.event(nowNanos() / 1_000_000, message)
    }

    override fun cancelIo() {
        // stopped is set before cancelling so concurrent tasks and callbacks return early.
        stopped.set(true)
        nativeSession.cancel()
    }

    override fun close() {
        // Stops I/O, then tracker callbacks, then the worker, before freeing the native session
        // and the tun fd; a tun close error is ignored.
        if (!closed.compareAndSet(false, true)) return
        cancelIo()
        tracker.close()
        worker.shutdownNow()
        nativeSession.close()
        runCatching { tun.close() }
    }
}
