/*
 * A list of choices inside a control, with an optional id and label.
 */
package dev.galsanix.app

import dev.galsanix.core.WireId

data class EgressChoiceGroup(
    val id: WireId?,
    val label: String?,
    val choices: List<EgressChoiceOption>,
)
