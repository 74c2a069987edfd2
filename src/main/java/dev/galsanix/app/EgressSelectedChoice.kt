package dev.galsanix.app

import dev.galsanix.core.WireId

/**
 * One control's chosen option within an EgressSelection.
 */
data class EgressSelectedChoice internal constructor(
    val controlId: WireId,
    val choiceId: WireId,
)
