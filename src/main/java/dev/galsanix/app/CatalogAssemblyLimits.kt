/*
 * Checks catalog assembly caps when an instance is built, so each cap is positive and bounded by
 * the one before it.
 */
package dev.galsanix.app

data class CatalogAssemblyLimits(
    val maxProviderPages: Int = 32,
    val maxProviders: Int = 128,
    val maxControls: Int = 256,
    val maxChoicePagesPerControl: Int = 64,
    val maxChoicesPerControl: Int = 2048,
    val maxChoicesAcrossCatalog: Int = 8192,
) {
    /**
     * With the defaults, 32 provider pages allow up to 256 providers, and 128 providers allow up
     * to 1024 controls.
     */
    init {
        require(maxProviderPages in 1..256)
        require(maxProviders in 1..(maxProviderPages * 8))
        require(maxControls in 1..(maxProviders * 8))
        require(maxChoicePagesPerControl in 1..256)
        require(maxChoicesPerControl in 1..(maxChoicePagesPerControl * 32))
        require(maxChoicesAcrossCatalog >= maxChoicesPerControl)
    }
}
