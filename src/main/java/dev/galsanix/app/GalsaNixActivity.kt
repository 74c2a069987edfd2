/*
 * Shows GalsaNixDashboardView and redraws it from three sources: saved settings, the runtime
 * gateway's snapshot and current network availability. Redraws happen once a second while the
 * activity is resumed. Dashboard actions go to the settings store or to the gateway. Starting
 * first checks VPN permission with VpnService.prepare, and only calls `startTunnel` once the
 * permission is granted, either directly or after `onActivityResult`. Key bytes loaded from the
 * store are zeroed after each use.
 */
package dev.galsanix.app

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import dev.galsanix.app.runtime.GalsaNixRuntimeGateway
import dev.galsanix.app.storage.AndroidTunnelSettingsStore

/** The launcher: the dashboard, refreshed about once a second from the running service and the saved settings. */
class GalsaNixActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var store: AndroidTunnelSettingsStore
    private lateinit var gateway: GalsaNixRuntimeGateway
    private lateinit var networks: NetworkAvailabilityReader
    private lateinit var dashboard: GalsaNixDashboardView
    /**
     * The runnable re-posts itself after each render; `onPause` removes it, so no rendering
     * happens while paused.
     */
    private val tick = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, 1_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = AndroidTunnelSettingsStore(this)
        gateway = GalsaNixRuntimeGateway(this)
        networks = NetworkAvailabilityReader(this)
        // A path-policy change is always saved, but it is sent to the service only while the
        // tunnel is running; otherwise the next start picks it up from the store.
        dashboard = GalsaNixDashboardView(
            this,
            GalsaNixDashboardView.Actions(
                onStart = ::start,
                onStop = gateway::stop,
                onSave = ::save,
                onPathPolicy = { policy ->
                    store.savePathPolicy(policy)
                    if (gateway.snapshot().running) gateway.updatePathPolicy(policy)
                    render()
                },
                onTiming = gateway::setDiagnosticTiming,
                onNativePipeline = store::saveNativePipeline,
                egress = EgressPageView.Actions(
                    onApply = gateway::applyEgress,
                    onRefresh = gateway::refreshEgress,
                    onRetry = gateway::retryEgress,
                    routes = RouteOverridesView.Actions(onSave = gateway::saveRoute, onDelete = gateway::deleteRoute),
                ),
            ),
        )
        setContentView(dashboard)
    }

    override fun onResume() {
        super.onResume()
        // Posting rather than calling gives a render as soon as the activity resumes and then
        // every second after.
        handler.post(tick)
    }

    override fun onPause() {
        // Removing the tick stops the once-a-second rendering loop while the activity is paused.
        handler.removeCallbacks(tick)
        super.onPause()
    }

    private fun render() {
        val settings = store.loadSettings()
        val runtime = gateway.snapshot()
        dashboard.render(
            DashboardState(
                vpnInterfaceRunning = runtime.running,
                paths = networks.read(),
                pathPolicy = settings.pathPolicy,
                relayHost = settings.relayHost,
                relayPort = settings.relayPort.toString(),
                hasPreSharedKey = settings.hasStoredKey || dashboard.keyEntered,
                hasStoredPreSharedKey = settings.hasStoredKey,
                egress = runtime.egress,
                nowNanos = SystemClock.elapsedRealtimeNanos(),
                diagnostics = runtime.diagnostics,
                nativePipelineSelected = settings.nativePipeline,
            ),
        )
    }

    /**
     * Returns null on success, or a message for the dashboard. The stored key is zeroed whether
     * `validate` succeeds or throws. Only IllegalArgumentException becomes a message; other
     * exceptions from `validate` propagate.
     */
    private fun save(draft: RelayDraft, policy: PathPolicy): String? {
        val stored = store.loadMasterKey()
        val config = try {
            draft.validate(stored, policy)
        } catch (error: IllegalArgumentException) {
            return getString(R.string.invalid_relay_configuration, error.message)
        } finally {
            stored?.fill(0)
        }
        // The validated config's key is zeroed after the save attempt, whether the save succeeds
        // or fails.
        return try {
            store.save(config)
            render()
            null
        } catch (error: Exception) {
            getString(R.string.unable_to_save_configuration)
        } finally {
            config.masterKey.fill(0)
        }
    }

    private fun start() {
        // `prepare` returns null when the VPN permission is already held; otherwise its intent
        // asks the user.
        val permission = VpnService.prepare(this)
        if (permission == null) startTunnel() else startActivityForResult(permission, VPN_PERMISSION_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes are ignored.
        if (requestCode != VPN_PERMISSION_REQUEST) return
        if (resultCode == RESULT_OK) startTunnel() else dashboard.showMessage(R.string.vpn_permission_denied)
    }

    private fun startTunnel() {
        val settings = store.loadSettings()
        val key = store.loadMasterKey()
        // A missing stored key becomes an empty array. A failure in the TunnelConfig constructor
        // or a failed Result from `gateway.start` both end as `started` failing, through
        // `getOrThrow` inside `mapCatching`.
        val started = runCatching { TunnelConfig(settings.relayHost, settings.relayPort, key ?: ByteArray(0), settings.pathPolicy) }
            .mapCatching { config -> gateway.start(config).getOrThrow() }
        // The loaded key is zeroed after the start attempt, whether or not it succeeded.
        key?.fill(0)
        if (started.isFailure) dashboard.showMessage(R.string.unable_to_start_tunnel) else dashboard.clearMessage()
        render()
    }

    private companion object {
        const val VPN_PERMISSION_REQUEST = 1
    }
}
