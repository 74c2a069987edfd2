/*
 * Chooses which path, Wi-Fi or cellular, carries each outgoing packet by predicting its arrival
 * time on each path. The prediction adds the path's queue horizon, the time to send the packet at
 * a capacity cut down by recent failures, and half the smoothed round-trip time. Callers report
 * capacity, RTT samples and failures, and choose reads that state and books send time on the path
 * it picks. Every public method is synchronized, so all access to the state map goes through one
 * lock.
 */
package dev.galsanix.core

import kotlin.math.max

const val MAX_PATH_CAPACITY_KBPS = 10_000_000L

class AdaptiveScheduler {
  private data class State(
    var rttMillis: Double,
    var capacity: PathCapacity,
    var nextAvailableNanos: Long = 0,
    var failures: Int = 0,
  )

  /**
   * Gives starting RTTs of 35 ms and 70 ms before any samples arrive, and getValue throws for any
   * PathKind missing from this map.
   */
  private val states =
    mutableMapOf(
      PathKind.WIFI to State(35.0, PathCapacity.fromPlatformEstimates(PathKind.WIFI, 0, 0)),
      PathKind.CELLULAR to State(70.0, PathCapacity.fromPlatformEstimates(PathKind.CELLULAR, 0, 0)),
    )

  @Synchronized
  fun recordCapacity(path: PathKind, capacity: PathCapacity) {
    val state = states.getValue(path)
    /**
     * Returning early keeps the queue horizon when the reported capacity has not changed.
     */
    if (state.capacity == capacity) {
      return
    }
    state.capacity = capacity
    /**
     * Drops the backlog that was booked at the old rate.
     */
    state.nextAvailableNanos = 0
  }

  @Synchronized
  fun recordRtt(path: PathKind, sampleMillis: Double) {
    // Non-finite or non-positive samples are ignored.
    if (!sampleMillis.isFinite() || sampleMillis <= 0.0) {
      return
    }
    val state = states.getValue(path)
    // Smooths RTT with weight 0.2 on new samples capped at 5000 ms, so 35 and a sample of 100 give
    // 28 + 20 = 48.
    state.rttMillis = state.rttMillis * 0.8 + sampleMillis.coerceAtMost(5000.0) * 0.2
    state.failures = max(0, state.failures - 1)
  }

  @Synchronized
  fun recordFailure(path: PathKind) {
    val state = states.getValue(path)
    // Capped at 8, so capacity is divided by at most 9.
    state.failures = (state.failures + 1).coerceAtMost(8)
  }

  @Synchronized
  fun estimatedRttMillis(path: PathKind): Double = states.getValue(path).rttMillis

  @Synchronized
  fun choose(packet: ByteArray, available: PathSet, nowNanos: Long): PathSet {
    if (available.isEmpty) {
      return PathSet.NONE
    }
    available.only()?.let {
      return PathSet.of(it)
    }
    // Latency-sensitive packets go on every available path and book no send time.
    if (PacketClassifier.isLatencySensitive(packet)) {
      return available
    }

    // Ties go to Wi-Fi.
    val selected =
      if (
        predictedArrivalNanos(PathKind.WIFI, packet.size, nowNanos) <=
          predictedArrivalNanos(PathKind.CELLULAR, packet.size, nowNanos)
      ) {
        PathKind.WIFI
      } else {
        PathKind.CELLULAR
      }
    reserve(selected, packet.size, nowNanos)
    return PathSet.of(selected)
  }

  private fun predictedArrivalNanos(path: PathKind, bytes: Int, nowNanos: Long): Long {
    val state = states.getValue(path)
    val start = max(nowNanos, state.nextAvailableNanos)
    val serialization = serializationNanos(bytes, effectiveUpstreamKbps(state))
    // Half the round-trip time, converted from milliseconds to nanoseconds.
    val propagation = (state.rttMillis.coerceIn(1.0, 5000.0) * 500_000.0).toLong()
    return saturatingAdd(saturatingAdd(start, serialization), propagation)
  }

  private fun reserve(path: PathKind, bytes: Int, nowNanos: Long) {
    val state = states.getValue(path)
    state.nextAvailableNanos =
      saturatingAdd(
        max(nowNanos, state.nextAvailableNanos),
        serializationNanos(bytes, effectiveUpstreamKbps(state)),
      )
  }

  private fun effectiveUpstreamKbps(state: State): Long =
    max(1L, state.capacity.upstreamKbps / (state.failures + 1L))

  private fun serializationNanos(bytes: Int, capacityKbps: Long): Long {
    // Turns bytes at kbps into nanoseconds, so 1500 bytes at 12,000 kbps takes 1,000,000 ns, and
    // the result is at least 1.
    val nanoseconds = bytes.toLong() * 8_000_000L / capacityKbps
    return nanoseconds.coerceAtLeast(1L)
  }

  private fun saturatingAdd(left: Long, right: Long): Long =
    if (right > Long.MAX_VALUE - left) Long.MAX_VALUE else left + right
}
