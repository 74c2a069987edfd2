/*
 * Times repeated encrypt-and-decrypt round trips of a single packet through two sessions made from
 * one codec and key. It first runs 128 untimed warm-up trips, then times config.iterations more.
 * It returns the elapsed time, the plaintext volume and a checksum summed over every decrypted
 * payload. Sequence numbers keep rising across warm-up and timing, so no sequence is sealed twice.
 */
package dev.galsanix.app

import dev.galsanix.core.BondProtocol

object GalsaNixCryptoBenchmark {
    fun measure(
        config: NativeBenchmarkConfig,
        nowNanos: () -> Long = System::nanoTime,
    ): NativeBenchmarkResult {
        require(config.packetBytes in 20..BondProtocol.MAX_PAYLOAD_SIZE)
        require(config.iterations in 1..1_000_000)
        val packet = benchmarkPacket(config.packetBytes)
        // A fixed 32-byte key of one repeated character. The sender and receiver come from the
        // same codec, so the receiver can open what the sender seals.
        val keyBytes = ByteArray(32) { '1'.code.toByte() }
        val checksum: Long
        val elapsedNanos: Long
        // The nested use blocks close the receiver, then the sender, then the codec, including
        // when a round trip throws.
        BondProtocol.WireCodec(keyBytes).use { codec ->
            codec.session(1).use { sender ->
                codec.session(1).use { receiver ->
                    // Warm-up round trips before timing starts.
                    repeat(128) { index ->
                        roundTrip(sender, packet, receiver, sequence = index + 1L)
                    }
                    // Only the timed loop is measured. For example, with 5000 iterations its
                    // sequences run from 129 to 5128, continuing from the warm-up's 1 to 128.
                    val start = nowNanos()
                    var total = 0L
                    repeat(config.iterations) { index ->
                        total += roundTrip(
                            sender,
                            packet,
                            receiver,
                            sequence = 128 + index + 1L,
                        )
                    }
                    elapsedNanos = nowNanos() - start
                    // Summing each trip's checksum makes the returned value depend on every
                    // decrypted payload.
                    checksum = total
                }
            }
        }
        // Plaintext volume is packet size times iterations, for example 1000 bytes × 5000 =
        // 5,000,000. The product is computed in Long.
        return NativeBenchmarkResult(
            elapsedNanos = elapsedNanos,
            plaintextBytes = config.packetBytes.toLong() * config.iterations,
            packets = config.iterations.toLong(),
            checksum = checksum,
        )
    }

    private fun roundTrip(
        sender: BondProtocol.SessionCodec,
        packet: ByteArray,
        receiver: BondProtocol.SessionCodec,
        sequence: Long,
    ): Long {
        val message = sender.seal(
            type = BondProtocol.MessageType.DATA,
            sequence = sequence,
            value = sequence,
            payload = packet,
            direction = BondProtocol.Direction.CLIENT_TO_SERVER,
        )
        // The message is opened with the same CLIENT_TO_SERVER direction it was sealed with.
        val decrypted = receiver.open(message, BondProtocol.Direction.CLIENT_TO_SERVER).payload
        // A mismatch throws IllegalStateException and aborts the whole measurement rather than
        // producing a result.
        check(decrypted.contentEquals(packet)) { "Decrypted packet did not match input" }
        return benchmarkChecksum(decrypted)
    }
}
