/*
 * Outcome of one catalog assembly step: another page to request with the current progress, a
 * finished catalog, or a rejection with a failure kind and detail.
 */
package dev.galsanix.app

import dev.galsanix.core.CatalogRequestTarget

internal sealed interface CatalogAssemblyResult {
    data class NeedPage(
        val target: CatalogRequestTarget,
        val progress: CatalogLoadProgress,
    ) : CatalogAssemblyResult

    data class Complete(val catalog: EgressCatalog) : CatalogAssemblyResult

    data class Rejected(
        val kind: EgressControlFailureKind,
        val detail: String,
    ) : CatalogAssemblyResult
}
