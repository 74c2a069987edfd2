/*
 * Holds one catalog page as either a choices page or a providers page.
 */
package dev.galsanix.core

sealed interface CatalogPageContent {
    data class Choices(val page: ChoiceDescriptorPage) : CatalogPageContent
    data class Providers(val page: ProviderDescriptorPage) : CatalogPageContent
}
