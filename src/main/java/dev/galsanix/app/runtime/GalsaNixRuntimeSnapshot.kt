/*
 * Immutable bundle of running flag, egress state and diagnostics returned by the gateway's
 * snapshot.
 */
package dev.galsanix.app.runtime

import dev.galsanix.app.EgressUiState
import dev.galsanix.app.TunnelDiagnosticSnapshot

data class GalsaNixRuntimeSnapshot(
    val running: Boolean,
    val egress: EgressUiState,
    val diagnostics: TunnelDiagnosticSnapshot
)
