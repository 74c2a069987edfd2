/*
 * Tags one control message with a request identifier, and neither field may be null.
 */
package dev.galsanix.core

data class ControlEnvelope(
    val requestId: ControlRequestId,
    val message: ControlMessage,
)
