/*
 * Provider controls share a wire id; SingleChoice adds a label and an optional description.
 */
package dev.galsanix.core

sealed interface ProviderControl {
    val id: WireId
    data class SingleChoice(
        override val id: WireId,
        val label: WireLabel,
        val description: WireDescription? = null,
    ) : ProviderControl
}
