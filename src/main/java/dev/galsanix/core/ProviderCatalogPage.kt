/*
 * Pairs the content of one catalog page with its catalog revision.
 */
package dev.galsanix.core

data class ProviderCatalogPage(
    val revision: CatalogRevision,
    val content: CatalogPageContent,
)
