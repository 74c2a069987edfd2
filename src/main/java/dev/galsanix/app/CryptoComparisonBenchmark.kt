/*
 * Builds a fixed benchmark packet, runs two crypto implementations in paired order, checks that
 * their workloads agree, and sums the paired timings. Both implementations must report the same
 * checksum as the first run, so they do identical work. benchmarkChecksum hashes a packet byte by
 * byte into a Long.
 */
package dev.galsanix.app

import dev.galsanix.core.BondProtocol

internal fun benchmarkPacket(size: Int): ByteArray {
    require(size in 20..BondProtocol.MAX_PAYLOAD_SIZE)
    return ByteArray(size).apply {
        this[0] = 0x45.toByte()
        // Bytes 2 and 3 hold the size big-endian, so 1500 gives 0x05 and 0xDC.
        this[2] = (size ushr 8).toByte()
        this[3] = size.toByte()
        this[8] = 64
        this[9] = 17
        intArrayOf(10, 7, 0, 2, 10, 7, 0, 1).forEachIndexed { index, value ->
            this[12 + index] = value.toByte()
        }
        // Payload bytes follow a fixed pattern: index 20 gets 7, and index 21 gets 38.
        for (index in 20 until size) {
            this[index] = ((index - 20) * 31 + 7).toByte()
        }

        // Ones'-complement sum of the ten 16-bit words in the first 20 bytes. Bytes 10 and 11 are
        // still zero here, so the result is written into them afterwards.
        var sum = 0
        for (offset in 0 until 20 step 2) {
            sum += ((this[offset].toInt() and 0xff) shl 8) or (this[offset + 1].toInt() and 0xff)
        }
        sum = (sum and 0xffff) + (sum ushr 16)
        val checksum = sum.inv()
        this[10] = (checksum ushr 8).toByte()
        this[11] = checksum.toByte()
    }
}

/**
 * Runs each implementation twice in interleaved order and sums the paired results.
 */
internal fun compareCrypto(
    config: NativeBenchmarkConfig,
    galsaNix: (NativeBenchmarkConfig) -> NativeBenchmarkResult,
    gotatun: (NativeBenchmarkConfig) -> NativeBenchmarkResult,
): CryptoComparisonResult {
    require(config.packetBytes in 20..BondProtocol.MAX_PAYLOAD_SIZE)
    require(config.iterations in 1..1_000_000)

    val candidateBefore = galsaNix(config)
    val referenceFirst = gotatun(config)
    val referenceSecond = gotatun(config)
    val candidateAfter = galsaNix(config)

    // Every run must report exactly iterations packets and packetBytes × iterations bytes. For
    // example, 1000 × 1400 gives 1,400,000.
    listOf(candidateBefore, referenceFirst, referenceSecond, candidateAfter).forEach { result ->
        check(
            result.packets == config.iterations.toLong() &&
                result.plaintextBytes == config.packetBytes.toLong() * config.iterations &&
                result.checksum == candidateBefore.checksum &&
                result.elapsedNanos > 0,
        ) { "Benchmark workloads did not match" }
    }
    return CryptoComparisonResult(
        galsaNix = combine(candidateBefore, candidateAfter),
        gotatun = combine(referenceFirst, referenceSecond),
    )
}

/**
 * Fields are summed with plain Long addition, so the checksum wraps on overflow.
 */
private fun combine(first: NativeBenchmarkResult, second: NativeBenchmarkResult) =
    NativeBenchmarkResult(
        elapsedNanos = first.elapsedNanos + second.elapsedNanos,
        plaintextBytes = first.plaintextBytes + second.plaintextBytes,
        packets = first.packets + second.packets,
        checksum = first.checksum + second.checksum,
    )

internal fun benchmarkChecksum(packet: ByteArray): Long {
    // Each byte is XORed into the value and then multiplied by the constant, with the
    // multiplication wrapping in 64 bits.
    var value = -0x340d631b7bdddcdbL
    packet.forEach { byte ->
        value = value xor (byte.toLong() and 0xff)
        value *= 0x100000001b3L
    }
    return value
}
