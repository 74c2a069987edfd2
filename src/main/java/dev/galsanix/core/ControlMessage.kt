/*
 * Defines the closed set of control message kinds, each wrapping one payload value except
 * StatusRequest, so a `when` over a ControlMessage can be exhaustive without an else branch.
 */
package dev.galsanix.core

sealed interface ControlMessage {
    data object StatusRequest : ControlMessage {
        /**
         * Returns the fixed bare name, so logs show only the type name for this payload-free
         * message.
         */
        override fun toString(): String = "StatusRequest"
    }

    data class Status(val status: EgressStatus) : ControlMessage

    data class CatalogRequest(val request: ProviderCatalogRequest) : ControlMessage

    data class CatalogPage(val page: ProviderCatalogPage) : ControlMessage

    data class ApplySelection(val request: ApplySelectionRequest) : ControlMessage

    data class Result(val result: CommandResult) : ControlMessage

    data class RoutePolicyRequestMessage(val request: RoutePolicyRequest) : ControlMessage

    data class RoutePolicyPageMessage(val page: RoutePolicyPage) : ControlMessage

    data class MutateRouteRule(val mutation: RouteRuleMutation) : ControlMessage

    data class RouteMutationResultMessage(val result: RouteMutationResult) : ControlMessage
}
