package dev.galsanix.core

/** Thread-safe anti-replay ledger of recently seen sequence numbers. */
class SequenceWindow(private val windowSize: Long = 4096L) {
    init { require(windowSize in 1L..Int.MAX_VALUE.toLong()) }

    private var highest = 0L
    private val seen = LongArray(windowSize.toInt())

    /** Atomically accepts only sequences newer than the configured tail and never seen. */
    fun accept(sequence: Long): Boolean = synchronized(this) {
        // This also stops zero from matching the zero-filled initial slots.
        if (sequence <= 0L) return false
        // With window 4096 and highest 5000, sequences 904 or lower are too old.
        if (highest >= windowSize && sequence <= highest - windowSize) return false
        val slot = (sequence % windowSize).toInt()
        if (seen[slot] == sequence) return false
        seen[slot] = sequence
        if (sequence > highest) highest = sequence
        true
    }
}
