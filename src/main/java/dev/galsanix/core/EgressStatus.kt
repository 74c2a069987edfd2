/*
 * Carries the full status report for egress: catalog revision, requested and applied selections,
 * state, observations and optional reason and fields.
 */
package dev.galsanix.core

data class EgressStatus(
    val catalogRevision: CatalogRevision,
    val requested: WireSelection,
    val applied: WireSelection?,
    val state: EgressState,
    val observations: EgressObservations,
    val reason: WireDescription? = null,
    val fields: List<StatusField> = emptyList(),
) {
    init {
        // Every construction, including copy(), runs validateStatus, so no instance skips this
        // check.
        validateStatus(this)
    }
}
