/*
 * Names the egress states; the presenter picks one, and the page maps each to texts.
 */
package dev.galsanix.app

enum class EgressHeadline {
    STATUS_UNAVAILABLE,
    CHECKING_SERVER,
    STATUS_OUT_OF_DATE,
    FORWARDING_CLOSED,
    ROUTING_NOT_READY,
    HEALTHY,
    DEGRADED,
    NOT_VERIFIED,
    UNUSABLE,
    FAILED,
    CHANGING,
    DISCONNECTED,
}
