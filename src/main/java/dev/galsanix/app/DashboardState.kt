package dev.galsanix.app

/** The immutable state rendered by the dashboard. */
internal data class DashboardState(
    val vpnInterfaceRunning: Boolean,
    val paths: UnderlyingPaths,
    val pathPolicy: PathPolicy,
    val relayHost: String,
    val relayPort: String,
    val hasPreSharedKey: Boolean,
    val hasStoredPreSharedKey: Boolean,
    val egress: EgressUiState,
    val nowNanos: Long,
    val diagnostics: TunnelDiagnosticSnapshot = TunnelDiagnosticSnapshot(),
    val nativePipelineSelected: Boolean = false,
)
