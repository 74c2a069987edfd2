package dev.galsanix.app

/** Possible outcomes of sending a datagram. */
internal enum class DatagramSendOutcome {
    /**
     * Each send attempt yields one value; only SENT reports success.
     */
    SENT,
    QUEUE_FULL,
    EXPIRED,
    CLOSED,
    IO_ERROR,
}
