/*
 * Egress connection states, each with a fixed integer code from 1 to 6.
 */
package dev.galsanix.core

/**
 * Wire lifecycle values.
 */
enum class EgressLifecycle(
    val wireValue: Int,
) {
    DISCONNECTED(1),
    CONNECTING(2),
    CONNECTED(3),
    SWITCHING(4),
    DISCONNECTING(5),
    FAILED(6),
}
