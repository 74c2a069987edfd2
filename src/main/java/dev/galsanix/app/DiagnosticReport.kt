/*
 * Builds the plain-text diagnostics report from one tunnel snapshot, one counter or note per line,
 * in a fixed order. Header and socket, send-queue and delivery counters come first. Next is an
 * engine-specific block chosen by nativePipeline. Per-stage timings and fixed explanatory notes
 * follow, and the recovery event lines come last, as given. The function reads only the snapshot
 * and the MTU constant and keeps no state of its own.
 */
package dev.galsanix.app

import java.util.Locale

internal fun diagnosticReport(snapshot: TunnelDiagnosticSnapshot): String = buildString {
    appendLine("GalsaNix v2 · MTU ${TunnelConfig.VPN_MTU}")
    appendLine("Packet engine: ${if (snapshot.nativePipeline) "Rust (experimental)" else "Kotlin"}")
    appendLine("Device elapsed ms: ${snapshot.elapsedRealtimeMillis}")
    appendLine("Process CPU ms (all threads): ${snapshot.processCpuMillis}")
    appendLine("Java heap used bytes: ${snapshot.heapBytes}")
    appendLine("UDP received: Wi-Fi ${snapshot.wifiDatagrams}, mobile ${snapshot.mobileDatagrams}")
    appendLine("UDP bytes received: ${snapshot.wireBytes}")
    appendLine("Decode/auth failures: ${snapshot.decodeFailures}")
    appendLine("Session/replay rejects: ${snapshot.replayRejected}")
    appendLine("Accepted DATA frames: ${snapshot.dataFrames}")
    appendLine("Inner bytes received/delivered: ${snapshot.receivedBytes}/${snapshot.deliveredBytes}")
    appendLine("Packets delivered: ${snapshot.deliveredPackets}")
    appendLine("UDP sends/failures: ${snapshot.sentDatagrams}/${snapshot.sendFailures}")
    appendLine("Upload inner bytes offered/socket accepted: ${snapshot.uploadedBytes}/${snapshot.uploadAcceptedBytes}")
    appendLine("Upload packets not sent on any path: ${snapshot.uploadDroppedPackets}")
    appendLine("Path worker retries: ${snapshot.reconnects}")
    appendLine("Socket receive buffer bytes: Wi-Fi ${snapshot.wifiBuffer}, mobile ${snapshot.mobileBuffer}")
    appendLine("Socket send buffer bytes: Wi-Fi ${snapshot.wifiSendBuffer}, mobile ${snapshot.mobileSendBuffer}")
    appendLine("UDP backpressure attempts/queued: ${snapshot.sendBackpressure}/${snapshot.sendQueued}")
    appendLine("UDP send queue peak: ${snapshot.sendQueuePeak}/512 per path")
    appendLine("UDP discard reasons: queue full ${snapshot.sendQueueFull}, expired ${snapshot.sendExpired}, socket retired ${snapshot.sendClosed}, I/O error ${snapshot.sendIoErrors}")
    appendLine("Delivery queue drops: ${snapshot.queueDrops}")
    appendLine("Sampled queue peak: ${snapshot.queuePeak}/512")
    // The Kotlin pipeline prints every reorder counter. The native branch prints rotation and
    // invalid-packet counts plus only singlePathPackets, so the other reorder fields never appear
    // in that mode.
    if (!snapshot.nativePipeline) {
        appendLine("Reorder buffer: ${snapshot.reorder.buffered}")
        appendLine("Skipped packet IDs: ${snapshot.reorder.skipped}")
        appendLine("Gap flushes: ${snapshot.reorder.gapFlushes}")
        appendLine("Late/duplicate packets: ${snapshot.reorder.duplicates}")
        appendLine("Single-path immediate packets: ${snapshot.reorder.singlePathPackets}")
        appendLine("Reorder counters cover this session only; skipped IDs are not a kernel-loss counter.")
    } else {
        appendLine("Native session rotations: ${snapshot.nativeRotations}")
        appendLine("Native invalid inner packets: ${snapshot.nativeInvalidPackets}")
        appendLine("Single-path immediate packets: ${snapshot.reorder.singlePathPackets}")
        appendLine("Native reorder-depth/gap counters and stage timings are not collected in this build.")
    }
    appendLine("Timing: ${if (snapshot.timingEnabled) "on" else "off"} · 1/128 sampling")
    // Prints one line per timing entry in the collection's iteration order, and none for an empty
    // collection. The average is already in microseconds, but the maximum is kept in nanoseconds
    // and divided by 1_000.0, so 2_500 ns prints as 2.5 µs.
    snapshot.timings.forEach { (stage, timing) ->
        appendLine(
            String.format(
                Locale.ROOT,
                "%s: n=%d avg=%.1f µs max=%.1f µs",
                stage.name,
                timing.samples,
                timing.averageMicros,
                timing.maxNanos / 1_000.0,
            )
        )
    }
    appendLine("Phone kernel UDP drops: not collected by this engine. Zero app drops does not imply zero network loss.")
    appendLine("Upload rate counts offered bytes. Socket-accepted bytes update on actual write, not queue admission. Pending sends are not yet failures. Socket acceptance is not relay delivery.")
    appendLine("TUN_READ_WAIT includes idle time; UPLOAD includes LOCK, SEAL and immediate SEND work. Background send retries are outside UPLOAD timing.")
    appendLine("Recovery history (device elapsed time):")
    // Each event is appended verbatim as its own line. With no events, the report ends at the
    // history heading.
    snapshot.events.forEach { appendLine(it) }
}
