package dev.galsanix.app

import dev.galsanix.core.WireId

/**
 * Built by EgressCatalogAssembler from the relay's provider pages.
 */
data class EgressProvider internal constructor(
    val id: WireId,
    val label: String,
    val description: String?,
    val controls: List<EgressChoiceControl>,
)
