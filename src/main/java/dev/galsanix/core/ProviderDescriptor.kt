/*
 * Describes a provider and its controls, and runs validateProvider on every construction,
 * including copies.
 */
package dev.galsanix.core

data class ProviderDescriptor(
    val id: WireId,
    val label: WireLabel,
    val description: WireDescription? = null,
    val controls: List<ProviderControl> = emptyList(),
) {
    init {
        validateProvider(this)
    }
}
