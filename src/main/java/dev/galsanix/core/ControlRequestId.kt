package dev.galsanix.core

/** Positive request identifier for control records. */
@JvmInline
value class ControlRequestId(
    val value: Long,
) {
    /**
     * Zero and negative IDs fail at construction.
     */
    init {
        validPositive(value, "request ID")
    }
}
