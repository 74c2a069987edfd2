package dev.galsanix.core

/** Stable identity, display label and optional description for one choice. */
data class ChoiceDescriptor(
    val id: WireId,
    val label: WireLabel,
    val description: WireDescription? = null,
)
