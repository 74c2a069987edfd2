package dev.galsanix.app

import dev.galsanix.core.WireId

/**
 * The constructor is private, so instances can only be created within this class.
 */
data class EgressSelectedChoice private constructor(
    val controlId: WireId,
    val choiceId: WireId,
)
