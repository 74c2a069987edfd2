package dev.galsanix.app

import dev.galsanix.core.WireId

/** One provider control; a selection picks exactly one of its choices. */
data class EgressChoiceControl(
    val id: WireId,
    val label: String,
    val description: String?,
    val groups: List<EgressChoiceGroup>,
) {
    /**
     * Flattens all groups in their order. It is rebuilt on every access rather than stored.
     */
    val choices: List<EgressChoiceOption> get() = groups.flatMap { it.choices }
}
