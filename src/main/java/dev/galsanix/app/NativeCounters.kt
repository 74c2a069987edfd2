/*
 * Wraps the 34-slot LongArray of native statistics, checking length and non-negativity once so the
 * fixed index reads below stay in bounds. The masks and failure flag read single slots, and
 * snapshot copies slots into a TunnelDiagnosticSnapshot. Slot order does not follow field order;
 * for example, delivered packets sit at 8 and packets out at 9. Reorder diagnostics take only slot
 * 23, with the other fields zeroed.
 */
package dev.galsanix.app

import dev.galsanix.core.PacketReorderer

/** Statistics decoded from the fixed-size native counters array. */
internal class NativeCounters(private val values: LongArray) {
    init {
        require(values.size == 34 && values.all { it >= 0 }) { "Invalid native statistics ABI" }
    }

    /**
     * toInt keeps only the low 32 bits of the slot.
     */
    val readyMask: Int get() = values[24].toInt()
    val attachedMask: Int get() = values[25].toInt()
    /**
     * Any nonzero value in slot 27 counts as failed.
     */
    val failed: Boolean get() = values[27] != 0L

    /**
     * identity is passed through unchanged as runIdentity, and nativePipeline is always true for
     * snapshots built here.
     */
    fun snapshot(identity: Any): TunnelDiagnosticSnapshot = TunnelDiagnosticSnapshot(
        runIdentity = identity,
        uploadedBytes = values[6],
        deliveredBytes = values[7],
        packetsOut = values[9],
        deliveredPackets = values[8],
        handshakeElapsedMillis = values[21],
        pathsReady = values[0],
        activePaths = values[1],
        receiveAttempts = values[2],
        receiveFailures = values[3],
        receiveRestarts = values[4],
        lastPathId = values[12],
        lastReceiveFailureErrno = values[13],
        receiveFailureResetNanos = values[5],
        participants = values[28],
        activeParticipants = values[29],
        largestRelayPacket = values[22],
        reorder = PacketReorderer.Diagnostics(0, 0L, 0L, 0L, values[23]),
        discardedExpired = values[10],
        discardedMisbound = values[11],
        receiveBufferRequestedBytes = values[30],
        receiveBufferObservedBytes = values[31],
        pathLossPpm = values[14],
        pathRttExponentialMicros = values[15],
        pathRttVariationMicros = values[16],
        pathOneWayLossPpm = values[17],
        pathOneWayDelayExponentialMicros = values[18],
        pathOneWayDelayVariationMicros = values[19],
        pathCapacityKbps = values[20],
        nativePipeline = true,
        internetProofs = values[26],
        transportTelemetry = values[32],
        transportSendFailure = values[33],
    )
}
