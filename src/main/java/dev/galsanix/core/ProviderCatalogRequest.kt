/*
 * Pairs a catalog request target with an optional known revision, which may be null.
 */
package dev.galsanix.core

data class ProviderCatalogRequest(
    val knownRevision: CatalogRevision?,
    val target: CatalogRequestTarget,
)
