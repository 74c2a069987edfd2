package dev.galsanix.app

import dev.galsanix.core.WireId

/**
 * The constructor is private, so instances can only be created within this class.
 */
data class EgressProvider private constructor(
    val id: WireId,
    val label: String,
    val description: String?,
    val controls: List<EgressChoiceControl>,
)
