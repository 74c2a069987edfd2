/*
 * Maps run state and egress state to a banner, and builds short labels for catalog selections.
 */
package dev.galsanix.app

import dev.galsanix.core.WireSelection

internal fun connectionHeadline(
    running: Boolean,
    egress: EgressUiState,
    nowNanos: Long,
    hasEnabledPath: Boolean = true,
): ConnectionHeadline {
    if (!running) return ConnectionHeadline.DISCONNECTED
    // Order matters: stopped wins over paused, and both are decided before the egress presenter
    // runs.
    if (!hasEnabledPath) return ConnectionHeadline.PAUSED

    val presentation = EgressPresenter.present(egress, nowNanos)
    return when (presentation.headline) {
        EgressHeadline.HEALTHY -> ConnectionHeadline.CONNECTED
        EgressHeadline.FORWARDING_CLOSED -> ConnectionHeadline.BLOCKED
        else -> when {
            // A transport failure before the session is authenticated counts as blocked rather
            // than attention.
            !egress.sessionAuthenticated && egress.failure?.kind == EgressControlFailureKind.TRANSPORT ->
                ConnectionHeadline.BLOCKED
            egress.status != null -> ConnectionHeadline.ATTENTION
            else -> ConnectionHeadline.CONNECTING
        }
    }
}

internal fun EgressCatalog.compactLabelFor(selection: WireSelection?): String? {
    if (selection == null) return null
    // Only a single-choice selection gets the compact "provider · choice" form. Anything else uses
    // the full label. A missing provider or choice falls back to its raw id value.
    val selected = selection.choices.singleOrNull() ?: return labelFor(selection)
    val provider = provider(selection.providerId) ?: return selection.providerId.value
    val choice = provider.controls
        .firstOrNull { it.id == selected.controlId }
        ?.choices
        ?.firstOrNull { it.id == selected.choiceId }
    return "${provider.label} \u00b7 ${choice?.label ?: selected.choiceId.value}"
}
