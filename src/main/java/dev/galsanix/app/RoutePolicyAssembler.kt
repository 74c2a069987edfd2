/*
 * Builds one route policy snapshot from pages passed in order through accept, each with the index
 * the caller requested. The first page must be index 0 and fixes the generation: its revisions,
 * status, message, page total, default provider and targets, which every later page must repeat.
 * Rules collect in one list until the last page. Then the whole list is checked and returned as a
 * snapshot. The instance keeps this state and has no reset.
 */
package dev.galsanix.app

import dev.galsanix.core.MAX_ROUTE_RULES
import dev.galsanix.core.MAX_ROUTE_RULES_PER_PAGE
import dev.galsanix.core.RoutePolicyPage
import dev.galsanix.core.RouteRule
import dev.galsanix.core.RouteRuleId

/**
 * Assembles one complete route policy from relay-controlled pages while enforcing the core limits.
 * It accepts only one page generation and rejects contradictory pages before exposing a snapshot.
 */
internal class RoutePolicyAssembler {
    private var firstPage: RoutePolicyPage? = null
    private val rules = mutableListOf<RouteRule>()

    /**
     * For a three-page policy, a full page 0 yields NeedPage(1) with progress 1 of 3, page 1
     * yields NeedPage(2), and page 2 goes to validateComplete.
     */
    fun accept(expectedPageIndex: Int, page: RoutePolicyPage): RoutePolicyAssemblyResult {
        if (page.page.index != expectedPageIndex) {
            return rejected("The relay returned route page ${page.page.index} while page $expectedPageIndex was requested")
        }

        val first = firstPage
        if (first == null) {
            if (expectedPageIndex != 0) return rejected("A route policy must begin at page 0")
            firstPage = page
        } else if (!sameGeneration(first, page)) {
            return rejected("The route policy changed while its pages were being loaded")
        }

        // Every page before the last must hold exactly MAX_ROUTE_RULES_PER_PAGE rules.
        if (page.page.index < page.page.total - 1 && page.rules.size != MAX_ROUTE_RULES_PER_PAGE) {
            return rejected("A non-final route page was incomplete")
        }
        // The running total is checked before appending, so a rejected page adds no rules.
        if (rules.size + page.rules.size > MAX_ROUTE_RULES) {
            return rejected("The relay advertised more than $MAX_ROUTE_RULES destination routes")
        }

        rules += page.rules
        val nextPage = page.page.index + 1
        return if (nextPage < page.page.total) {
            RoutePolicyAssemblyResult.NeedPage(
                pageIndex = nextPage,
                progress = RoutePolicyLoadProgress(completedPages = nextPage, knownPages = page.page.total),
            )
        } else {
            validateComplete(page)
        }
    }

    private fun validateComplete(lastPage: RoutePolicyPage): RoutePolicyAssemblyResult {
        val first = firstPage ?: return rejected("The route policy did not contain a first page")
        // Each rule is compared with all earlier ones, which is quadratic but bounded by
        // MAX_ROUTE_RULES. Rule ids must rise strictly, compared as unsigned bytes.
        rules.forEachIndexed { index, rule ->
            if (rules.take(index).any { it.id == rule.id }) return rejected("The route policy contains a duplicate rule ID")
            if (rules.take(index).any { it.destination.overlaps(rule.destination) }) {
                return rejected("The route policy contains overlapping destinations")
            }
            if (index > 0 && compareIds(rules[index - 1].id, rule.id) >= 0) {
                return rejected("The route policy is not in canonical rule-ID order")
            }
        }
        // A single page may be empty, giving an empty policy, but the final page of a multi-page
        // policy may not.
        if (lastPage.page.total > 1 && lastPage.rules.isEmpty()) {
            return rejected("The final route page was empty")
        }

        // Policy fields come from the first page, which sameGeneration has matched against every
        // later page.
        return RoutePolicyAssemblyResult.Complete(
            RoutePolicySnapshot(
                requestedRevision = first.requestedRevision,
                appliedRevision = first.appliedRevision,
                applicationStatus = first.applicationStatus,
                statusMessage = first.statusMessage?.value,
                defaultProviderId = first.defaultProviderId,
                targets = first.targets.toList(),
                rules = rules.toList(),
            ),
        )
    }

    private fun sameGeneration(first: RoutePolicyPage, next: RoutePolicyPage): Boolean =
        first.requestedRevision == next.requestedRevision &&
            first.appliedRevision == next.appliedRevision &&
            first.applicationStatus == next.applicationStatus &&
            first.statusMessage == next.statusMessage &&
            first.page.total == next.page.total &&
            first.defaultProviderId == next.defaultProviderId &&
            first.targets == next.targets

    // Compares rule IDs byte by byte as unsigned values.
    private fun compareIds(left: RouteRuleId, right: RouteRuleId): Int {
        val leftBytes = left.bytes()
        val rightBytes = right.bytes()
        // Masking with 0xff turns a signed byte into 0..255, so 0x80 sorts after 0x7f rather than
        // as -128.
        repeat(leftBytes.size) { index ->
            val comparison = (leftBytes[index].toInt() and 0xff).compareTo(rightBytes[index].toInt() and 0xff)
            if (comparison != 0) return comparison
        }
        return 0
    }

    private fun rejected(detail: String) = RoutePolicyAssemblyResult.Rejected(detail)
}
