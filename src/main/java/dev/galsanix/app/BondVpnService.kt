/*
 * Runs the tunnel as a foreground VPN service driven by intent actions. START builds a
 * TunnelConfig from the extras and stages it in `pending`. `launch` then takes it, establishes the
 * interface and starts either NativeBondingEngine or BondingEngine, chosen by the saved
 * nativePipeline setting. A fatal engine failure is posted to the main-thread handler and reaches
 * `recover`, which asks RecoveryBudget for a delay and relaunches the active config after it, or
 * stops. Other actions forward path-policy, egress and route-rule commands to the current engine
 * and are dropped when none exists. The companion's volatile fields publish running state,
 * diagnostics and egress state to readers on other threads.
 */
package dev.galsanix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import dev.galsanix.app.storage.AndroidTunnelSettingsStore
import dev.galsanix.core.Ipv4Cidr
import dev.galsanix.core.ROUTE_ID_BYTES
import dev.galsanix.core.RouteMutationId
import dev.galsanix.core.RoutePolicyRevision
import dev.galsanix.core.RouteRule
import dev.galsanix.core.RouteRuleId
import dev.galsanix.core.RouteRuleLabel
import dev.galsanix.core.RouteRuleMutation
import dev.galsanix.core.RouteRuleOperation
import dev.galsanix.core.WireId
import java.security.SecureRandom

/**
 * The VPN service: takes GalsaNixRuntimeGateway's commands, owns the VPN interface and the running
 * engine, and recovers a failed engine within RecoveryBudget.
 */
class BondVpnService : VpnService() {
    /**
     * `onStartCommand`, posted `recover` calls and delayed `launch` calls all run on the main
     * looper, so `engine`, `activeConfig` and `pending` are only changed from that thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Supplies the session ids and the random route rule and mutation ids.
     */
    private val random = SecureRandom()
    /**
     * Holds the config for the next `launch`, which takes it; a launch with nothing staged returns
     * without doing anything.
     */
    private val pending = PendingTunnelConfig()
    /**
     * Reset on every START and consulted on each recovery, so a new start always gets a full
     * budget.
     */
    private val budget = RecoveryBudget()
    private val events = RecoveryEvents()
    /**
     * Config of the current session; it is kept after an engine failure so `recover` can stage it
     * again, and it is cleared in `stopTunnel`.
     */
    private var activeConfig: TunnelConfig? = null
    private var engine: TunnelEngine? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start(intent)
            ACTION_STOP -> stopTunnel()
            ACTION_SET_PATH_POLICY -> {
                val policy = intent.pathPolicy()
                // A data-class copy is shallow, so the new config shares the same masterKey array;
                // `launch` relies on this when deciding whether to wipe the old key.
                activeConfig = activeConfig?.copy(pathPolicy = policy)
                // A recovery waiting to relaunch takes the new policy too.
                pending.take()?.let { pending.replace(it.copy(pathPolicy = policy)) }
                engine?.updatePathPolicy(policy)
            }
            ACTION_APPLY_EGRESS -> {
                // Missing extras become empty arrays. `zip` pairs controls and choices by position
                // and drops the unmatched tail of the longer array, so 3 controls with 2 choices
                // send only 2 pairs.
                val controls = intent.getStringArrayExtra("egress_controls").orEmpty()
                val choices = intent.getStringArrayExtra("egress_choices").orEmpty()
                engine?.applyEgress(
                    EgressSelection(
                        providerId = WireId(intent.getStringExtra("egress_provider").orEmpty()),
                        choices = controls.zip(choices) { control, choice ->
                            EgressSelectedChoice(WireId(control), WireId(choice))
                        },
                    ),
                )
            }
            // With no engine running, refresh and retry are dropped without any reply.
            ACTION_REFRESH_EGRESS -> engine?.refreshEgress()
            ACTION_RETRY_EGRESS -> engine?.retryEgress()
            ACTION_SAVE_ROUTE -> {
                // Without a route_rule_id extra a fresh random id is used, so the Put names a rule
                // that did not exist before. Other missing extras fall back to empty or zero
                // values.
                val rule = RouteRule(
                    id = intent.getByteArrayExtra("route_rule_id")?.let(::RouteRuleId) ?: RouteRuleId(randomId()),
                    label = RouteRuleLabel(intent.getStringExtra("route_label").orEmpty()),
                    destination = Ipv4Cidr(
                        intent.getByteArrayExtra("route_address") ?: ByteArray(0),
                        intent.getIntExtra("route_prefix_length", 0),
                    ),
                    targetProviderId = WireId(intent.getStringExtra("route_target").orEmpty()),
                    enabled = intent.getBooleanExtra("route_enabled", true),
                )
                mutateRoute(intent, RouteRuleOperation.Put(rule))
            }
            ACTION_DELETE_ROUTE -> mutateRoute(
                intent,
                RouteRuleOperation.Delete(RouteRuleId(intent.getByteArrayExtra("route_rule_id") ?: ByteArray(0))),
            )
        }
        // If the system kills the process, it does not restart the service with a null intent; the
        // tunnel only comes back through a new START.
        return START_NOT_STICKY
    }

    private fun start(intent: Intent) {
        // The master key array from the intent becomes the config's array. It is zeroed when a
        // different config replaces it in `launch`, or in `stopTunnel`.
        val config = TunnelConfig(
            relayHost = intent.getStringExtra("relay_host").orEmpty(),
            relayPort = intent.getIntExtra("relay_port", 0),
            masterKey = intent.getByteArrayExtra("master_key") ?: ByteArray(0),
            pathPolicy = intent.pathPolicy(),
        )
        // The service goes to the foreground before the interface is established, and stays there
        // until `stopTunnel` removes the notification.
        startForeground(NOTIFICATION_ID, notification())
        budget.reset()
        pending.replace(config)
        launch()
    }

    /** Establishes the VPN interface and starts an engine on the pending configuration. */
    private fun launch() {
        // `take` empties the staging slot, so a second launch queued for the same config finds
        // nothing and returns.
        val config = pending.take() ?: return
        // The previous engine is closed before a new interface is built, so two engines never run
        // at once.
        closeEngine()
        // Copies made for a path policy share the key, so only a different key is wiped.
        if (activeConfig?.masterKey !== config.masterKey) activeConfig?.masterKey?.fill(0)
        activeConfig = config
        val tun = Builder()
            .setSession(getString(R.string.app_name))
            .addAddress(TunnelConfig.VPN_ADDRESS, TunnelConfig.VPN_PREFIX_LENGTH)
            .setMtu(TunnelConfig.VPN_MTU)
            .addDnsServer(TunnelConfig.DNS_SERVER)
            .addRoute("0.0.0.0", 0)
            .establish()
        // `stopTunnel` also wipes the key that `launch` has just adopted and stops the service.
        if (tun == null) {
            Log.w(TAG, "VPN interface could not be established")
            stopTunnel()
            return
        }
        // New diagnostics take the current `diagnosticTiming` flag; the companion setter also
        // updates them later while they are active.
        val diagnostics = TunnelDiagnostics(events).also { it.timingEnabled = diagnosticTiming }
        val proposal = freshSessionId()
        // Engines read elapsed-realtime nanoseconds through this reference, which is a monotonic
        // clock.
        val nowNanos = SystemClock::elapsedRealtimeNanos
        val onEgress = { state: EgressUiState -> egress = state }
        // Engines may call this from their own threads. Posting moves `recover` onto the main
        // looper, and the explicit Unit matches the callback's return type.
        val onFatal = { failed: TunnelEngine, failure: EngineFailure ->
            handler.post { recover(failed, failure) }
            Unit
        }
        // Settings are read on every launch, including relaunches during recovery, so a changed
        // nativePipeline choice takes effect at the next relaunch.
        val created = if (AndroidTunnelSettingsStore(this).loadSettings().nativePipeline) {
            NativeBondingEngine(this, tun, config, proposal, nowNanos, onEgress, onFatal, diagnostics)
        } else {
            // Only BondingEngine receives `freshSessionId`, so it can draw further ids after the
            // initial proposal.
            BondingEngine(this, tun, config, proposal, ::freshSessionId, nowNanos, onEgress, onFatal, diagnostics)
        }
        // `engine` is set before `start`, so a failure reported during start still passes the
        // identity check in `recover`.
        engine = created
        activeDiagnostics = diagnostics
        isRunning = true
        created.start()
    }

    private fun recover(failed: TunnelEngine, failure: EngineFailure) {
        // Drops failures from an engine that has already been replaced or closed, such as a late
        // report from an old instance.
        if (failed !== engine) return
        closeEngine()
        // A null delay means the budget is spent, and the tunnel stops instead of relaunching.
        val delay = budget.nextDelayMillis(SystemClock.elapsedRealtime())
        val config = activeConfig
        if (delay == null || config == null) {
            Log.w(TAG, "Engine failed ($failure); recovery budget spent")
            stopTunnel()
            return
        }
        events.record(SystemClock.elapsedRealtime(), "Recovering from $failure in $delay ms")
        // The same config object is staged again, so the relaunch shares its key array and
        // `launch` does not wipe it.
        pending.replace(config)
        // `stopTunnel` clears all handler callbacks, so a stop during the delay cancels this
        // relaunch.
        handler.postDelayed(::launch, delay)
    }

    /**
     * Each mutation gets a new random id. A missing base revision extra becomes 0, and the engine
     * receives that value unchanged.
     */
    private fun mutateRoute(intent: Intent, operation: RouteRuleOperation) {
        engine?.mutateRoute(
            RouteRuleMutation(
                mutationId = RouteMutationId(randomId()),
                baseRevision = RoutePolicyRevision(intent.getLongExtra("route_base_revision", 0L)),
                operation = operation,
            ),
        )
    }

    private fun closeEngine() {
        // Exceptions from `close` are swallowed so that recovery and teardown carry on.
        engine?.let { runCatching { it.close() } }
        engine = null
    }

    private fun stopTunnel() {
        // Removes queued `recover` posts and delayed relaunches before teardown, so nothing
        // restarts the engine afterwards.
        handler.removeCallbacksAndMessages(null)
        closeEngine()
        pending.close()
        // The key is zeroed in place, which also clears any path-policy copies, because they share
        // the array.
        activeConfig?.masterKey?.fill(0)
        activeConfig = null
        isRunning = false
        activeDiagnostics = null
        // UI readers of `egressState` see a disconnected state once the session ends.
        egress = EgressUiState.disconnected()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * When the system revokes the VPN, teardown follows the same path as a user stop.
     */
    override fun onRevoke() = stopTunnel()

    override fun onDestroy() {
        // Skips a second teardown when `stopTunnel` has already run.
        if (isRunning) stopTunnel()
        super.onDestroy()
    }

    private fun notification(): Notification {
        // The channel is created on every start; recreating an existing channel id does not add a
        // second channel.
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        // The notification's Stop button delivers ACTION_STOP back to `onStartCommand`.
        val stop = PendingIntent.getService(
            this,
            0,
            Intent(this, BondVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_galsanix)
            .setContentTitle(getString(R.string.vpn_notification_title))
            .setContentText(getString(R.string.vpn_notification_text))
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, getString(R.string.stop), stop).build())
            .build()
    }

    /**
     * Each path defaults to enabled when its extra is absent.
     */
    private fun Intent.pathPolicy() = PathPolicy(
        wifiEnabled = getBooleanExtra("wifi_enabled", true),
        cellularEnabled = getBooleanExtra("cellular_enabled", true),
    )

    /**
     * Masking with Long.MAX_VALUE clears the sign bit, so ids fall in 0..Long.MAX_VALUE; for
     * example, a draw of -1 becomes Long.MAX_VALUE.
     */
    private fun freshSessionId(): Long = random.nextLong() and Long.MAX_VALUE

    /**
     * Route rule and mutation ids are ROUTE_ID_BYTES of random bytes.
     */
    private fun randomId(): ByteArray = ByteArray(ROUTE_ID_BYTES).also(random::nextBytes)

    companion object {
        private const val TAG = "GalsaNixService"
        private const val CHANNEL_ID = "galsanix_tunnel"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_START = "dev.galsanix.action.START"
        private const val ACTION_STOP = "dev.galsanix.action.STOP"
        private const val ACTION_SET_PATH_POLICY = "dev.galsanix.action.SET_PATH_POLICY"
        private const val ACTION_APPLY_EGRESS = "dev.galsanix.action.APPLY_EGRESS"
        private const val ACTION_REFRESH_EGRESS = "dev.galsanix.action.REFRESH_EGRESS"
        private const val ACTION_RETRY_EGRESS = "dev.galsanix.action.RETRY_EGRESS"
        private const val ACTION_SAVE_ROUTE = "dev.galsanix.action.SAVE_ROUTE"
        private const val ACTION_DELETE_ROUTE = "dev.galsanix.action.DELETE_ROUTE"

        // Non-null only between a launch and `stopTunnel`; `diagnostics()` and the
        // `diagnosticTiming` setter read it from other threads.
        @Volatile
        private var activeDiagnostics: TunnelDiagnostics? = null

        // Written through the engine's onEgress callback, possibly off the main thread, and read
        // by `egressState`.
        @Volatile
        private var egress: EgressUiState = EgressUiState.disconnected()

        /** Whether the tunnel session is up, from START until it stops. */
        @Volatile
        var isRunning = false
            private set

        /** Stage timing for the running engine and any engine started later. */
        @Volatile
        var diagnosticTiming = false
            set(value) {
                field = value
                // The running engine's diagnostics are switched immediately, not only at the next
                // launch.
                activeDiagnostics?.timingEnabled = value
            }

        // When no session is active, this returns an empty snapshot rather than null.
        fun diagnostics(): TunnelDiagnosticSnapshot = activeDiagnostics?.snapshot() ?: TunnelDiagnosticSnapshot()

        fun egressState(): EgressUiState = egress
    }
}
