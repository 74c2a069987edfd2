package dev.galsanix.app

/** Measurements from one benchmark run. */
data class CryptoComparisonResult(
    /** GalsaNix's measurement. */
    val galsaNix: NativeBenchmarkResult,
    /** GotaTun's measurement. */
    val gotatun: NativeBenchmarkResult,
)
