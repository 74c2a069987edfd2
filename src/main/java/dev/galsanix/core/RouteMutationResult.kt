/*
 * Reports how one route mutation ended; the constructor throws ControlProtocolException when the
 * outcome, the two revisions and the message disagree.
 */
package dev.galsanix.core

data class RouteMutationResult(
    val mutationId: RouteMutationId,
    val requestedRevision: RoutePolicyRevision,
    val appliedRevision: RoutePolicyRevision?,
    val outcome: RouteMutationOutcome,
    val message: RouteStatusMessage?,
) {
    init {
        // APPLIED needs matching revisions and no message. ACCEPTED needs differing revisions and
        // a message. Each rejection outcome needs only a message, and its revisions go unchecked.
        val consistent = when (outcome) {
            RouteMutationOutcome.APPLIED -> appliedRevision == requestedRevision && message == null
            RouteMutationOutcome.ACCEPTED -> appliedRevision != requestedRevision && message != null
            RouteMutationOutcome.STALE_REVISION,
            RouteMutationOutcome.INVALID_RULE,
            RouteMutationOutcome.UNSUPPORTED_TARGET,
            RouteMutationOutcome.CONFLICT,
            RouteMutationOutcome.FAILED,
            -> message != null
        }
        if (!consistent) {
            throw ControlProtocolException("Inconsistent route-mutation result")
        }
    }
}
