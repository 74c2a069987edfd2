/*
 * Lists the records native callbacks produce, each carrying the session it belongs to, so a when
 * over this sealed interface covers Ready, Lost, Failed and Control exhaustively.
 */
package dev.galsanix.app

import dev.galsanix.core.ControlEnvelope

/** Callback records emitted by the native service. */
sealed interface NativeEvent {
    val session: Long

    data class Ready(override val session: Long) : NativeEvent
    data class Lost(override val session: Long) : NativeEvent
    data class Failed(override val session: Long, val reason: String) : NativeEvent
    data class Control(
        override val session: Long,
        val envelope: ControlEnvelope,
    ) : NativeEvent
}
