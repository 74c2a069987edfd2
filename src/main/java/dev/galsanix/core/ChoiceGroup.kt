package dev.galsanix.core

/** Ordered group of choices with unique ids. */
data class ChoiceGroup(val kind: ChoiceGroupKind, val choices: List<Choice>) {
    init {
        // Size is checked against 32 before ids are compared for uniqueness.
        nonemptyBoundedSize(choices.size, MAX_CHOICES_PER_PAGE, "group choices")
        uniqueIds(choices.map { it.descriptor.id }, "group choices")
    }
}
