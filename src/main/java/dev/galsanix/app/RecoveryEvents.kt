package dev.galsanix.app

/** Keeps the 64 most recent recovery events in memory. */
internal class RecoveryEvents {
    private val entries = ArrayDeque<String>()

    @Synchronized
    fun record(atMillis: Long, message: String) {
        // Drops the oldest entry at 64 so memory stays bounded.
        if (entries.size == 64) entries.removeFirst()
        entries.addLast("$atMillis ms: $message")
    }

    @Synchronized
    fun snapshot(): List<String> = entries.toList()
}
