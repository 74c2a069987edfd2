/*
 * Result of an observation, with the integer each value uses on the wire.
 */
package dev.galsanix.core

enum class ObservationOutcome(val wireValue: Int) {
    UNKNOWN(1),
    SUCCEEDED(2),
    FAILED(3),
}
