/*
 * Turns app requests into explicit Intents for BondVpnService, each carrying an action string plus
 * extras, and reads the service's shared static state back for display. The start call uses
 * startForegroundService and reports failure as a Result. Every other command goes through plain
 * startService, and its outcome is not returned to the caller. The gateway holds no state of its
 * own beyond the Context, so calls can come in any order. The service decides what a command means
 * given its current state.
 */
package dev.galsanix.app.runtime

import android.content.Context
import android.content.Intent
import android.os.Process
import android.os.SystemClock
import dev.galsanix.app.BondVpnService
import dev.galsanix.app.EgressSelection
import dev.galsanix.app.PathPolicy
import dev.galsanix.app.RouteRuleDeletion
import dev.galsanix.app.RouteRuleDraft
import dev.galsanix.app.TunnelConfig

class GalsaNixRuntimeGateway(private val context: Context) {
    /**
     * This writes a flag on the BondVpnService class, not on this gateway, so it affects the
     * service no matter which gateway instance sets it.
     */
    fun setDiagnosticTiming(enabled: Boolean) { BondVpnService.diagnosticTiming = enabled }

    fun snapshot(): GalsaNixRuntimeSnapshot {
        // The service's diagnostics are copied, and three fields are overwritten with readings
        // taken in this process at call time. Heap is total minus free memory: 64 MiB total with
        // 24 MiB free reports 40 MiB.
        val service = BondVpnService.diagnostics()
        val runtime = Runtime.getRuntime()
        return GalsaNixRuntimeSnapshot(
            running = BondVpnService.isRunning,
            egress = BondVpnService.egressState(),
            diagnostics = service.copy(
                processCpuMillis = Process.getElapsedCpuTime(),
                elapsedRealtimeMillis = SystemClock.elapsedRealtime(),
                heapBytes = runtime.totalMemory() - runtime.freeMemory()
            )
        )
    }

    fun start(config: TunnelConfig): Result<Unit> {
        val intent = serviceIntent("dev.galsanix.action.START")
            .putExtra("relay_host", config.relayHost)
            .putExtra("relay_port", config.relayPort)
            .putExtra("master_key", config.masterKey)
            .putExtra("wifi_enabled", config.pathPolicy.wifiEnabled)
            .putExtra("cellular_enabled", config.pathPolicy.cellularEnabled)
        // runCatching turns an exception thrown by startForegroundService into Result.failure, and
        // map discards the returned ComponentName. The also block runs on both success and failure
        // and strips master_key from this local Intent object afterwards.
        return runCatching { context.startForegroundService(intent) }
            .map { Unit }
            .also { intent.removeExtra("master_key") }
    }

    fun stop() {
        context.startService(serviceIntent("dev.galsanix.action.STOP"))
    }

    fun updatePathPolicy(policy: PathPolicy) {
        context.startService(
            serviceIntent("dev.galsanix.action.SET_PATH_POLICY")
                .putExtra("wifi_enabled", policy.wifiEnabled)
                .putExtra("cellular_enabled", policy.cellularEnabled)
        )
    }

    /**
     * Controls and choices travel as two parallel arrays built from the same list in the same
     * order, so index i in each array describes the same choice.
     */
    fun applyEgress(selection: EgressSelection) {
        context.startService(
            serviceIntent("dev.galsanix.action.APPLY_EGRESS")
                .putExtra("egress_provider", selection.providerId.value)
                .putExtra(
                    "egress_controls",
                    selection.choices.map { it.controlId.value }.toTypedArray()
                )
                .putExtra(
                    "egress_choices",
                    selection.choices.map { it.choiceId.value }.toTypedArray()
                )
        )
    }

    fun refreshEgress() {
        context.startService(serviceIntent("dev.galsanix.action.REFRESH_EGRESS"))
    }

    fun retryEgress() {
        context.startService(serviceIntent("dev.galsanix.action.RETRY_EGRESS"))
    }

    fun saveRoute(draft: RouteRuleDraft) {
        // Saves and deletes both carry the base revision the draft was made from. The destination
        // is split into its address bytes and its prefix length, so a /24 rule sends 24 alongside
        // the bytes.
        val intent = serviceIntent("dev.galsanix.action.SAVE_ROUTE")
            .putExtra("route_base_revision", draft.baseRevision.value)
            .putExtra("route_label", draft.label)
            .putExtra("route_address", draft.destination.addressBytes())
            .putExtra("route_prefix_length", draft.destination.prefixLength)
            .putExtra("route_target", draft.targetProviderId.value)
            .putExtra("route_enabled", draft.enabled)
        // The rule id extra is added only when the draft carries an existing rule id. When that id
        // is null, the Intent has no route_rule_id at all.
        draft.existingRuleId?.let {
            intent.putExtra("route_rule_id", it.bytes())
        }
        context.startService(intent)
    }

    fun deleteRoute(deletion: RouteRuleDeletion) {
        context.startService(
            serviceIntent("dev.galsanix.action.DELETE_ROUTE")
                .putExtra("route_base_revision", deletion.baseRevision.value)
                .putExtra("route_rule_id", deletion.ruleId.bytes())
        )
    }

    /**
     * All commands target the same service class and differ only in action and extras.
     */
    private fun serviceIntent(action: String) =
        Intent(context, BondVpnService::class.java).setAction(action)
}
