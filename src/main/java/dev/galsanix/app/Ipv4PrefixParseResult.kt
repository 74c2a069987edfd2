/*
 * Parse outcome: a valid prefix, flagged when the input was already canonical, or an error.
 */
package dev.galsanix.app

sealed interface Ipv4PrefixParseResult {
    data class Valid(
        val prefix: Ipv4RoutePrefix,
        val inputWasCanonical: Boolean,
    ) : Ipv4PrefixParseResult

    data class Invalid(
        val error: Ipv4PrefixError,
    ) : Ipv4PrefixParseResult
}
