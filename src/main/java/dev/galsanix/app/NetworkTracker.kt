/*
 * Tracks usable Wi-Fi and cellular networks by filing one ConnectivityManager request per enabled
 * PathKind and feeding each platform callback into a BestNetworkInventory, whose returned
 * snapshots are handed to onChanged. Platform callbacks, path changes and retries run on a private
 * HandlerThread. lifecycleLock guards the lifecycle and the enabled paths, stateLock guards the
 * callback map and the inventory, and deliveryLock counts snapshots in flight so close can wait
 * for them. start must run once before requests reach the platform, and close unregisters every
 * request, stops delivery and quits the thread.
 */
package dev.galsanix.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import dev.galsanix.core.PathCapacity
import dev.galsanix.core.PathKind
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class NetworkTracker(
    context: Context,
    private val onChanged: (Map<PathKind, AvailableNetwork<Network>>) -> Unit,
    private val onFailure: (Throwable) -> Unit
) : AutoCloseable {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    private val thread = HandlerThread("galsanix-networks")
    /**
     * Outer lock; when both are held, stateLock is always taken inside it.
     */
    private val lifecycleLock = Any()
    private val stateLock = Any()
    private val deliveryLock = ReentrantLock()
    private val deliveriesFinished = deliveryLock.newCondition()
    private val inventory = BestNetworkInventory<Network>()
    /**
     * Holds the one live callback per kind; callbacks compare themselves against it by identity so
     * events from replaced or removed requests are ignored.
     */
    private val callbacks = mutableMapOf<PathKind, NetworkCallback>()
    private var handler: Handler? = null
    /**
     * Volatile because retry and callback code read it without lifecycleLock.
     */
    @Volatile
    private var enabledPaths: Set<PathKind> = emptySet()
    private var lifecycle = Lifecycle.NEW
    /**
     * Cleared by close so no snapshot reaches onChanged afterwards.
     */
    private var deliveryOpen = true
    private var deliveriesInFlight = 0

    fun start(initiallyEnabled: Set<PathKind> = PathKind.entries.toSet()) {
        // Set before thread.start so a failure at any later step makes close quit the thread and
        // unregister requests already filed.
        var threadStarted = false
        try {
            synchronized(lifecycleLock) {
                check(lifecycle == Lifecycle.NEW) { "Network tracker can only be started once" }
                lifecycle = Lifecycle.STARTING
                threadStarted = true
                thread.start()
                handler = Handler(thread.looper)
                enabledPaths = initiallyEnabled.toSet()
                // Requests go out here because requestLocked accepts the STARTING state.
                enabledPaths.forEach { kind -> requestLocked(kind, transportFor(kind)) }
                lifecycle = Lifecycle.STARTED
            }
        } catch (error: Exception) {
            if (threadStarted) close()
            throw error
        }
    }

    private fun requestLocked(kind: PathKind, transport: Int) {
        // Drops requests before start, after close, or for a kind disabled in the meantime.
        if ((lifecycle != Lifecycle.STARTING && lifecycle != Lifecycle.STARTED) || kind !in enabledPaths) return
        val request = NetworkRequest.Builder()
            .addTransportType(transport)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val callback = object : NetworkCallback() {
            override fun onAvailable(network: Network) = applyUpdate(kind, this) {
                inventory.announce(kind, network)
            }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities
            ) {
                // A network counts as usable only with validated internet and no captive portal,
                // and from API 28 also not suspended; for example a validated Wi-Fi network behind
                // a captive portal is reported as not usable.
                val usable = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) &&
                    (Build.VERSION.SDK_INT < 28 ||
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED))
                applyUpdate(kind, this) {
                    val capacity = PathCapacity.fromPlatformEstimates(
                        kind,
                        capabilities.linkUpstreamBandwidthKbps,
                        capabilities.linkDownstreamBandwidthKbps
                    )
                    inventory.updateCapabilities(kind, network, usable, capacity)
                }
            }

            override fun onBlockedStatusChanged(network: Network, blocked: Boolean) =
                applyUpdate(kind, this) {
                    inventory.updateBlocked(kind, network, blocked)
                }

            override fun onLost(network: Network) = applyUpdate(kind, this) {
                inventory.lose(kind, network)
            }

            override fun onUnavailable() {
                // The platform has ended this request, so it is handed off for cleanup and a
                // possible retry.
                callbackBecameUnavailable(kind, transport, this)
            }
        }
        synchronized(stateLock) {
            // Registered before requestNetwork so early callbacks already pass the identity check;
            // a second request for the same kind throws instead of registering.
            check(callbacks.putIfAbsent(kind, callback) == null) {
                "A ${kind.name.lowercase()} network request is already active"
            }
        }
        try {
            // Passing the tracker handler makes every callback for this request run on the tracker
            // thread.
            connectivity.requestNetwork(request, callback, requireNotNull(handler))
        } catch (error: Exception) {
            synchronized(stateLock) {
                // Removes the entry only if it is still this callback, so a newer request for the
                // kind is left in place.
                if (callbacks[kind] === callback) callbacks.remove(kind)
            }
            throw error
        }
    }


    /**
     * Before start the set is only stored; afterwards the change is posted to the tracker thread,
     * where it is serialized with platform callbacks, and its failures go to onFailure instead of
     * the caller.
     */
    fun updateEnabledPaths(requested: Set<PathKind>) {
        val snapshotRequest = requested.toSet()
        synchronized(lifecycleLock) {
            if (lifecycle == Lifecycle.CLOSED) return
            if (lifecycle == Lifecycle.NEW) {
                enabledPaths = snapshotRequest
                return
            }
            val currentHandler = requireNotNull(handler)
            val accepted = currentHandler.post {
                runCatching { updateEnabledPathsOnHandler(snapshotRequest) }
                    .onFailure(onFailure)
            }
            // post returns false once the looper has quit, so the caller gets an
            // IllegalStateException.
            check(accepted) { "Network tracker stopped accepting path changes" }
        }
    }

    private fun updateEnabledPathsOnHandler(requested: Set<PathKind>) {
        var snapshot: Map<PathKind, AvailableNetwork<Network>>? = null
        synchronized(lifecycleLock) {
            if (lifecycle == Lifecycle.CLOSED) return
            val next = requested.toSet()
            if (lifecycle == Lifecycle.NEW) {
                enabledPaths = next
                return
            }
            // For enabled {WIFI, CELLULAR} and requested {WIFI}, disabled is {CELLULAR} and
            // enabled is empty.
            val disabled = enabledPaths - next
            val enabled = next - enabledPaths
            enabledPaths = next
            disabled.forEach { kind ->
                val removed = synchronized(stateLock) {
                    // Removing the callback under stateLock makes any later event from it fail the
                    // identity check in applyUpdate.
                    callbacks.remove(kind) to inventory.makeUnavailable(kind)
                }
                removed.first?.let {
                    runCatching { connectivity.unregisterNetworkCallback(it) }
                }
                // A later non-null snapshot replaces an earlier one, so at most one is delivered.
                removed.second?.let { snapshot = it }
            }
            enabled.forEach { kind -> requestLocked(kind, transportFor(kind)) }
        }
        // Delivered after lifecycleLock is released so onChanged runs without holding tracker
        // locks.
        snapshot?.let(::deliver)
    }

    private fun applyUpdate(
        kind: PathKind,
        callback: NetworkCallback,
        update: () -> Map<PathKind, AvailableNetwork<Network>>?
    ) {
        var snapshot: Map<PathKind, AvailableNetwork<Network>>? = null
        synchronized(stateLock) {
            // Events from a callback that is no longer current are dropped; a null result from
            // update means nothing to deliver.
            if (callbacks[kind] !== callback) return
            snapshot = update()
        }
        snapshot?.let(::deliver)
    }

    private fun callbackBecameUnavailable(
        kind: PathKind,
        transport: Int,
        callback: NetworkCallback
    ) {
        var retry = false
        var snapshot: Map<PathKind, AvailableNetwork<Network>>? = null
        synchronized(stateLock) {
            if (callbacks[kind] !== callback) return
            callbacks.remove(kind)
            retry = kind in enabledPaths
            // Marked unavailable and removed in one step so no event slips in between.
            snapshot = inventory.makeUnavailable(kind)
        }
        snapshot?.let(::deliver)
        // Retry is decided under stateLock but scheduled after delivery.
        if (retry) scheduleRetry(kind, transport)
    }

    private fun scheduleRetry(kind: PathKind, transport: Int) {
        // Does nothing when there is no handler; a failed retry schedules another, so attempts
        // repeat every 5000 ms until one succeeds, the kind is disabled, or the tracker leaves
        // STARTED.
        handler?.postDelayed({
            synchronized(lifecycleLock) {
                if (lifecycle != Lifecycle.STARTED || kind !in enabledPaths) return@postDelayed
                runCatching { requestLocked(kind, transport) }
                    .onFailure { error ->
                        Log.w(TAG, "Could not renew the ${kind.name.lowercase()} network request", error)
                        scheduleRetry(kind, transport)
                    }
            }
        }, REQUEST_RETRY_MILLIS)
    }

    private fun deliver(snapshot: Map<PathKind, AvailableNetwork<Network>>) {
        deliveryLock.withLock {
            // After close has begun, snapshots are dropped instead of counted.
            if (!deliveryOpen) return
            deliveriesInFlight++
        }
        try {
            // Exceptions from onChanged are logged and passed to onFailure instead of escaping
            // into the platform callback thread.
            onChanged(snapshot)
        } catch (error: Exception) {
            Log.e(TAG, "Network update callback failed", error)
            onFailure(error)
        } finally {
            deliveryLock.withLock {
                // Wakes close once the last delivery in flight has returned.
                if (--deliveriesInFlight == 0) deliveriesFinished.signalAll()
            }
        }
    }

    override fun close() {
        val connectivityCallbacks: List<NetworkCallback>
        var stopThread = false
        synchronized(lifecycleLock) {
            // Repeated calls return here, so close runs its teardown once.
            if (lifecycle == Lifecycle.CLOSED) return
            // A tracker still in NEW never started its thread, so there is nothing to quit.
            stopThread = lifecycle != Lifecycle.NEW
            lifecycle = Lifecycle.CLOSED
            enabledPaths = emptySet()
            deliveryLock.withLock { deliveryOpen = false }
            synchronized(stateLock) {
                connectivityCallbacks = callbacks.values.toList()
                callbacks.clear()
                inventory.clear()
            }
        }
        connectivityCallbacks.forEach {
            // Unregistering happens outside the locks, and any failure is ignored so the remaining
            // callbacks are still unregistered.
            runCatching { connectivity.unregisterNetworkCallback(it) }
        }
        awaitCallbackDelivery()
        if (stopThread) {
            thread.quitSafely()
            // Joining from the tracker thread itself would wait on its own exit until the timeout.
            if (Thread.currentThread() !== thread) {
                try {
                    thread.join(THREAD_JOIN_MILLIS)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
        }
    }

    private fun awaitCallbackDelivery() {
        // On the tracker thread the delivery being waited for may be this very call, as when close
        // runs inside onChanged, so waiting could not end early.
        if (Thread.currentThread() === thread) return
        var remainingNanos = TimeUnit.MILLISECONDS.toNanos(CALLBACK_DRAIN_MILLIS)
        try {
            deliveryLock.withLock {
                while (deliveriesInFlight > 0 && remainingNanos > 0) {
                    // awaitNanos returns the time left, so the total wait stays within 2000 ms
                    // even across spurious wakeups.
                    remainingNanos = deliveriesFinished.awaitNanos(remainingNanos)
                }
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    private enum class Lifecycle { NEW, STARTING, STARTED, CLOSED }
    private companion object {
        const val TAG = "GalsaNixNetworks"
        const val THREAD_JOIN_MILLIS = 2_000L
        const val REQUEST_RETRY_MILLIS = 5_000L
        const val CALLBACK_DRAIN_MILLIS = 2_000L

        /**
         * Gives each PathKind the transport used in its NetworkRequest.
         */
        fun transportFor(kind: PathKind): Int = when (kind) {
            PathKind.WIFI -> NetworkCapabilities.TRANSPORT_WIFI
            PathKind.CELLULAR -> NetworkCapabilities.TRANSPORT_CELLULAR
        }
    }
}
