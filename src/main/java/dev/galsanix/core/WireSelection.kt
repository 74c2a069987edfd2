/*
 * Groups a provider id with its selected choices, checked as a whole by validateSelection.
 */
package dev.galsanix.core

data class WireSelection(
    val providerId: WireId,
    val choices: List<SelectedChoice>
) {
    init { validateSelection(this) }
}
