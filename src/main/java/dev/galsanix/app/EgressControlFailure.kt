/*
 * A failure with its category, detail text and whether a retry may help.
 */
package dev.galsanix.app

data class EgressControlFailure(
    val kind: EgressControlFailureKind,
    val detail: String,
    val retryable: Boolean,
)
