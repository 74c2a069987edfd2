package dev.galsanix.app

class SessionIdLedger(
    initialProposalId: Long,
    private val capacity: Int = MAX_LIFETIME_SESSION_IDS,
) {
    private val used = LinkedHashSet<Long>(minOf(capacity, 256))

    init {
        require(initialProposalId > 0) { "Initial proposal ID must be positive" }
        require(capacity > 0) { "Session ID capacity must be positive" }
        // The initial ID counts toward capacity, so capacity 1 leaves no room for reservations.
        used += initialProposalId
    }

    val size: Int
        @Synchronized get() = used.size

    @Synchronized
    fun reserve(candidate: Long): SessionIdReservation = when {
        candidate <= 0 -> SessionIdReservation.INVALID
        candidate in used -> SessionIdReservation.ALREADY_USED
        used.size >= capacity -> SessionIdReservation.CAPACITY_EXHAUSTED
        else -> {
            used += candidate
            SessionIdReservation.RESERVED
        }
    }

    companion object {
        // Default upper bound on session IDs recorded over the ledger's lifetime; once it is
        // reached, further reservations report capacity exhaustion.
        const val MAX_LIFETIME_SESSION_IDS = 1 shl 12
    }
}
