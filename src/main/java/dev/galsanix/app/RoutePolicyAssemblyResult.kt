/*
 * Assembler outcome per page: rejected with a reason, next page to fetch, or finished snapshot.
 */
package dev.galsanix.app

internal sealed interface RoutePolicyAssemblyResult {
    data class Rejected(val detail: String) : RoutePolicyAssemblyResult
    data class NeedPage(val pageIndex: Int, val progress: RoutePolicyLoadProgress) : RoutePolicyAssemblyResult
    data class Complete(val snapshot: RoutePolicySnapshot) : RoutePolicyAssemblyResult
}
