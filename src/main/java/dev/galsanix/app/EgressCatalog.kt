/*
 * Looks up providers in one catalog revision, checks a user's egress selection against them, and
 * builds display labels for wire selections. validate stops at the first problem, in this order:
 * missing provider, repeated control, wrong set of controls, unknown choice.
 */
package dev.galsanix.app

import dev.galsanix.core.CatalogRevision
import dev.galsanix.core.WireId
import dev.galsanix.core.WireSelection

/**
 * The provider catalog at a given revision.
 */
data class EgressCatalog(
    val revision: CatalogRevision,
    val providers: List<EgressProvider>,
) {
    fun provider(id: WireId): EgressProvider? = providers.find { it.id == id }

    fun validate(selection: EgressSelection): SelectionValidation {
        val provider = provider(selection.providerId)
            ?: return SelectionValidation.Invalid("The selected provider is no longer available")
        // associateBy keeps one entry per control id, so a smaller map means a repeat; three
        // choices over two controls gives size 2.
        val chosen = selection.choices.associateBy { it.controlId }
        if (chosen.size != selection.choices.size) {
            return SelectionValidation.Invalid("A provider control was selected more than once")
        }
        // Set equality rejects both missing and extra control ids, and a provider with no controls
        // accepts only an empty choice list.
        if (chosen.keys != provider.controls.map { it.id }.toSet()) {
            return SelectionValidation.Invalid("Choose one value for every provider control")
        }
        for (control in provider.controls) {
            // getValue cannot throw here, because the key-set check proved that each control id is
            // present.
            val selected = chosen.getValue(control.id)
            if (control.choices.none { it.id == selected.choiceId }) {
                return SelectionValidation.Invalid("A provider choice is no longer available")
            }
        }
        return SelectionValidation.Valid
    }

    /** Human-readable label for a selection; unknown providers, controls and choices fall back to their raw ids. */
    fun labelFor(selection: WireSelection?): String? {
        if (selection == null) return null
        val provider = provider(selection.providerId) ?: return selection.providerId.value
        if (selection.choices.isEmpty()) return provider.label
        val details = selection.choices.map { selected ->
            val control = provider.controls.firstOrNull { it.id == selected.controlId }
            val choice = control?.choices?.firstOrNull { it.id == selected.choiceId }
            "${control?.label ?: selected.controlId.value}: ${choice?.label ?: selected.choiceId.value}"
        }
        // Details are joined with commas, e.g. "P — Region: Auto, Mode: 2".
        return "${provider.label} — ${details.joinToString()}"
    }
}
