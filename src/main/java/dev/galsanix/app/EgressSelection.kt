/*
 * Converts an egress selection between the app type and the core wire type, copying the provider
 * id and mapping each choice's control and choice ids one to one in both directions, keeping the
 * order of the choices list.
 */
package dev.galsanix.app

import dev.galsanix.core.SelectedChoice
import dev.galsanix.core.WireId
import dev.galsanix.core.WireSelection

data class EgressSelection(
    val providerId: WireId,
    val choices: List<EgressSelectedChoice>,
) {
    fun toWire(): WireSelection = WireSelection(
        providerId = providerId,
        choices = choices.map { choice ->
            SelectedChoice(controlId = choice.controlId, choiceId = choice.choiceId)
        },
    )

    companion object {
        fun fromWire(selection: WireSelection): EgressSelection = EgressSelection(
            providerId = selection.providerId,
            choices = selection.choices.map { choice ->
                EgressSelectedChoice(controlId = choice.controlId, choiceId = choice.choiceId)
            },
        )
    }
}
