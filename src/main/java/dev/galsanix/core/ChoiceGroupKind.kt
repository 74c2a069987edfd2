package dev.galsanix.core

/** Named group or ungrouped segment. */
sealed interface ChoiceGroupKind {
    /** Explicitly ungrouped segment. */
    data object Ungrouped : ChoiceGroupKind
    /** Named presentation group with stable identity. */
    data class Named(val id: WireId, val label: WireLabel) : ChoiceGroupKind
}
