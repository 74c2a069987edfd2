package dev.galsanix.core

/** One page of choice options for a control of a provider. */
data class ChoiceDescriptorPage(
    val providerId: WireId,
    val controlId: WireId,
    val page: PageInfo,
    val groups: List<ChoiceGroup>,
) {
    /**
     * Runs after all properties are assigned, so the check sees the complete page.
     */
    init {
        validateChoicePage(this)
    }
}
