/*
 * Egress health states, each with a fixed integer wire code from 1 to 4.
 */
package dev.galsanix.core

enum class EgressHealth(
    val wireValue: Int,
) {
    UNKNOWN(1),
    HEALTHY(2),
    DEGRADED(3),
    UNUSABLE(4),
}
