/*
 * Declares four tones in ordinal order NORMAL, WARNING, CRITICAL, MUTED.
 */
package dev.galsanix.app

enum class EgressTone {
    NORMAL,
    WARNING,
    CRITICAL,
    MUTED,
}
