/*
 * Results of SessionIdLedger.reserve, which checks for invalid, then already used, then capacity.
 */
package dev.galsanix.app

enum class SessionIdReservation {
    RESERVED,
    ALREADY_USED,
    CAPACITY_EXHAUSTED,
    INVALID,
}
