/*
 * Pairs the next UI state with the control envelopes to send.
 */
package dev.galsanix.app

import dev.galsanix.core.ControlEnvelope

data class EgressRepositoryUpdate(
    val state: EgressUiState,
    val outbound: List<ControlEnvelope>,
)
