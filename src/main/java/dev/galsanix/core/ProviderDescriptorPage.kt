/*
 * Holds provider descriptors with their page info, and checks the provider count and id uniqueness
 * whenever one is constructed.
 */
package dev.galsanix.core

data class ProviderDescriptorPage(
    val page: PageInfo,
    val providers: List<ProviderDescriptor>,
) {
    init {
        boundedSize(providers.size, MAX_PROVIDERS_PER_PAGE, "catalog providers")
        uniqueIds(providers.map { it.id }, "catalog providers")
    }
}
