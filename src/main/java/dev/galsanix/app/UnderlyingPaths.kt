/*
 * Holds the availability of the Wi-Fi and cellular paths together.
 */
package dev.galsanix.app

data class UnderlyingPaths(
    val wifi: PathAvailability,
    val cellular: PathAvailability
)
