package dev.galsanix.app

/** Explicit local benchmark parameters. */
data class NativeBenchmarkConfig(
    val packetBytes: Int,
    val iterations: Int,
)
