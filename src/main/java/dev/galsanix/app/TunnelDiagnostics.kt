/*
 * Collects tunnel counters from hot paths through lock-free LongAdder and AtomicLong fields: some
 * accumulate, some hold the last reported value, and some keep a running peak. snapshot() gathers
 * them into a TunnelDiagnosticSnapshot on demand. Stage timing is opt-in: sample decides per call
 * whether measure reads the clock, and timed feeds the stage's SampledTiming. tunnelRates compares
 * two timestamped snapshots taken from the same instance and turns the delivered and uploaded byte
 * deltas into Mbps.
 */
package dev.galsanix.app

import android.os.SystemClock
import dev.galsanix.core.PacketReorderer
import dev.galsanix.core.PathKind
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.LongAdder

/** Tunnel-local diagnostic aggregate; a native snapshot, when set, takes precedence. */
internal class TunnelDiagnostics(
    private val events: RecoveryEvents = RecoveryEvents(),
) {
    /**
     * When non-null, snapshot() returns a copy of this value in which only events and reconnects
     * come from this object. Volatile so that a write from another thread is seen.
     */
    @Volatile
    var nativeSnapshot: TunnelDiagnosticSnapshot? = null

    /**
     * Gates sample(). While it is false, measure never reads the clock.
     */
    @Volatile
    var timingEnabled = false

    /**
     * Built eagerly for every DiagnosticStage entry, so getValue cannot fail for any stage.
     */
    private val stages = DiagnosticStage.entries.associateWith { SampledTiming() }
    /**
     * The LongAdder sums are read one by one in snapshot(), so a snapshot taken under load is not
     * atomic across counters.
     */
    private val wifiDatagrams = LongAdder()
    private val mobileDatagrams = LongAdder()
    private val wireBytes = LongAdder()
    private val decodeFailures = LongAdder()
    private val replayRejected = LongAdder()
    private val sentDatagrams = LongAdder()
    private val sendFailures = LongAdder()
    private val reconnects = LongAdder()
    private val dataFrames = LongAdder()
    /**
     * Gauges: each report replaces the previous value rather than adding to it.
     */
    private val wifiBuffer = AtomicLong()
    private val mobileBuffer = AtomicLong()
    private val wifiSendBuffer = AtomicLong()
    private val mobileSendBuffer = AtomicLong()
    private val sendBlocked = LongAdder()
    private val sendQueued = LongAdder()
    private val sendQueuePeak = AtomicLong()
    private val sendQueueFull = LongAdder()
    private val sendExpired = LongAdder()
    private val sendClosed = LongAdder()
    private val sendIoErrors = LongAdder()
    /**
     * High-water mark; it only ever rises, for example a peak of 40 stays 40 after a depth of 12
     * is reported.
     */
    private val queuePeak = AtomicLong()
    /**
     * Holds the last status pushed by reorderStatus, starting at all zeros.
     */
    @Volatile private var reorder: PacketReorderer.Diagnostics = PacketReorderer.Diagnostics(0, 0, 0, 0)

    private val received = LongAdder()
    private val delivered = LongAdder()
    private val uploaded = LongAdder()
    private val uploadAccepted = LongAdder()
    private val uploadDropped = LongAdder()
    private val packets = LongAdder()
    private val drops = LongAdder()

    fun event(
        atMillis: Long,
        message: String,
    ) = events.record(atMillis, message)

    fun queueDepth(depth: Int) {
        queuePeak.accumulateAndGet(depth.toLong(), ::maxOf)
    }

    fun reorderStatus(value: PacketReorderer.Diagnostics) {
        reorder = value
    }

    fun datagram(
        kind: PathKind,
        bytes: Int,
    ) {
        (if (kind == PathKind.WIFI) wifiDatagrams else mobileDatagrams).increment()
        // Counts bytes from both paths together, while the datagram counts stay split by path.
        wireBytes.add(bytes.toLong())
    }

    fun socketBuffer(
        kind: PathKind,
        bytes: Int,
    ) = (if (kind == PathKind.WIFI) wifiBuffer else mobileBuffer).set(bytes.toLong())

    fun socketSendBuffer(
        kind: PathKind,
        bytes: Int,
    ) = (if (kind == PathKind.WIFI) wifiSendBuffer else mobileSendBuffer).set(bytes.toLong())

    fun sendBackpressure() = sendBlocked.increment()

    fun sendQueued(depth: Int) {
        sendQueued.increment()
        sendQueuePeak.accumulateAndGet(depth.toLong(), ::maxOf)
    }

    fun sendOutcome(outcome: DatagramSendOutcome) {
        // SENT counts only as a success. Every other outcome increments sendFailures and also its
        // own counter.
        if (outcome == DatagramSendOutcome.SENT) {
            sent()
            return
        }
        sendFailure()
        when (outcome) {
            DatagramSendOutcome.QUEUE_FULL -> sendQueueFull
            DatagramSendOutcome.EXPIRED -> sendExpired
            DatagramSendOutcome.CLOSED -> sendClosed
            DatagramSendOutcome.IO_ERROR -> sendIoErrors
            // SENT has already returned above; null keeps the when exhaustive.
            DatagramSendOutcome.SENT -> null
        }?.increment()
    }

    fun decodeFailure() = decodeFailures.increment()

    fun replayRejected() = replayRejected.increment()

    fun sent() = sentDatagrams.increment()

    fun sendFailure() = sendFailures.increment()

    fun reconnect() = reconnects.increment()

    /**
     * Short-circuits, so shouldSample is only called while timing is enabled.
     */
    fun sample(stage: DiagnosticStage): Boolean = timingEnabled && stages.getValue(stage).shouldSample()

    fun timed(
        stage: DiagnosticStage,
        elapsed: Long,
    ) = stages.getValue(stage).record(elapsed)

    /** Runs [block], timing it under [stage] when this call is sampled. */
    inline fun <T> measure(stage: DiagnosticStage, block: () -> T): T {
        // A null start marks an unsampled call, so only sampled calls pay for clock reads.
        val started = if (sample(stage)) SystemClock.elapsedRealtimeNanos() else null
        try {
            return block()
        } finally {
            // Runs in finally, so elapsed nanoseconds are recorded even when block throws.
            started?.let { timed(stage, SystemClock.elapsedRealtimeNanos() - it) }
        }
    }

    fun received(bytes: Int) {
        received.add(bytes.toLong())
        // Each call counts one data frame alongside its bytes.
        dataFrames.increment()
    }

    fun delivered(bytes: Int) {
        delivered.add(bytes.toLong())
        packets.increment()
    }

    fun uploaded(bytes: Int) {
        uploaded.add(bytes.toLong())
    }

    /**
     * Accepted uploads add bytes, but dropped uploads count packets, so the two totals use
     * different units.
     */
    fun uploadResult(bytes: Int, sent: Boolean) = if (sent) uploadAccepted.add(bytes.toLong()) else uploadDropped.increment()

    fun queueDrop() = drops.increment()

    fun snapshot(): TunnelDiagnosticSnapshot {
        // The native branch keeps all native counters and overlays only this object's event log
        // and reconnect count.
        nativeSnapshot?.let { return it.copy(
            events = events.snapshot(),
            reconnects = reconnects.sum(),
        ) }
        return TunnelDiagnosticSnapshot(
            runIdentity = this,
            receivedBytes = received.sum(),
            deliveredBytes = delivered.sum(),
            uploadedBytes = uploaded.sum(),
            deliveredPackets = packets.sum(),
            queueDrops = drops.sum(),
            wifiDatagrams = wifiDatagrams.sum(),
            mobileDatagrams = mobileDatagrams.sum(),
            wireBytes = wireBytes.sum(),
            decodeFailures = decodeFailures.sum(),
            replayRejected = replayRejected.sum(),
            sentDatagrams = sentDatagrams.sum(),
            sendFailures = sendFailures.sum(),
            reconnects = reconnects.sum(),
            dataFrames = dataFrames.sum(),
            wifiBuffer = wifiBuffer.get(),
            mobileBuffer = mobileBuffer.get(),
            timingEnabled = timingEnabled,
            timings = stages.mapValues { (_, timing) -> timing.snapshot() },
            queuePeak = queuePeak.get(),
            reorder = reorder,
            events = events.snapshot(),
            uploadAcceptedBytes = uploadAccepted.sum(),
            uploadDroppedPackets = uploadDropped.sum(),
            wifiSendBuffer = wifiSendBuffer.get(),
            mobileSendBuffer = mobileSendBuffer.get(),
            sendBackpressure = sendBlocked.sum(),
            sendQueued = sendQueued.sum(),
            sendQueuePeak = sendQueuePeak.get(),
            sendQueueFull = sendQueueFull.sum(),
            sendExpired = sendExpired.sum(),
            sendClosed = sendClosed.sum(),
            sendIoErrors = sendIoErrors.sum(),
        )
    }
}

/**
 * Returns null unless both samples belong to the same run and the byte counters and time have
 * moved forward.
 */
internal fun tunnelRates(
    previous: TunnelRateSample?,
    current: TunnelRateSample,
): TunnelRates? {
    if (previous == null) return null
    val previousIdentity = previous.counters.runIdentity
    val currentIdentity = current.counters.runIdentity
    // Uses reference comparison. A missing identity or a new diagnostics instance yields null, so
    // a new run's counters are never subtracted from an old run's.
    if (previousIdentity == null || previousIdentity !== currentIdentity) return null
    val nanos = current.nowNanos - previous.nowNanos
    val downloadBytes = current.counters.deliveredBytes - previous.counters.deliveredBytes
    val uploadBytes = current.counters.uploadedBytes - previous.counters.uploadedBytes
    // Rejects non-positive intervals and shrinking counters rather than reporting zero or negative
    // rates.
    if (nanos <= 0 || downloadBytes < 0 || uploadBytes < 0) return null
    // Bits per nanosecond times 1000 gives Mbps, e.g. 1,250,000 bytes over 1e9 ns gives 10.0.
    return TunnelRates(
        downloadMbps = downloadBytes * 8_000.0 / nanos,
        uploadMbps = uploadBytes * 8_000.0 / nanos,
    )
}
