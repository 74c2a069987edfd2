/*
 * App-side copy of a wire Choice that flattens its descriptor into plain strings and tags
 * automatic choices.
 */
package dev.galsanix.app

import dev.galsanix.core.Choice
import dev.galsanix.core.WireId

data class EgressChoiceOption(
    val id: WireId,
    val label: String,
    val description: String?,
    val kind: EgressChoiceKind,
) {
    companion object {
        /**
         * Any Choice other than Automatic maps to STANDARD, and a null description stays null.
         */
        fun fromWire(choice: Choice): EgressChoiceOption = EgressChoiceOption(
            id = choice.descriptor.id,
            label = choice.descriptor.label.value,
            description = choice.descriptor.description?.value,
            kind = if (choice is Choice.Automatic) EgressChoiceKind.AUTOMATIC else EgressChoiceKind.STANDARD,
        )
    }
}
