/*
 * Tests EgressCatalogAssembler and RoutePolicyAssembler by feeding them ControlFixtures pages one
 * at a time. Each test follows the target returned in each NeedPage to choose the next page. The
 * tests check request order, progress counts and the assembled catalog and policy. They also check
 * rejection kinds or details for a changed revision, a skipped page, a size limit, mixed grouping,
 * an incomplete page and out-of-order rules. A final test checks catalog validation of selections.
 */
package dev.galsanix.app

import dev.galsanix.core.CatalogRequestTarget
import dev.galsanix.core.CatalogRevision
import dev.galsanix.core.WireId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AssemblerTest {
    /**
     * The cast throws if the result is not Rejected, which fails the test.
     */
    private fun rejected(result: CatalogAssemblyResult) = result as CatalogAssemblyResult.Rejected

    @Test
    fun catalogPagesAreRequestedInOrderAndAssembled() {
        val assembler = EgressCatalogAssembler()
        // Page 0 of 2 holds relay-a, so the next request is provider page 1, with progress 1 of 2.
        val first = assembler.accept(assembler.firstTarget, ControlFixtures.providerPage(0, 2)) as CatalogAssemblyResult.NeedPage
        assertEquals(CatalogRequestTarget.ProviderPage(1), first.target)
        assertEquals(CatalogLoadProgress(1, 2), first.progress)
        // After both provider pages the assembler moves to relay-a's City choices, page 0.
        // Progress becomes 2 of 4: 2 provider pages plus 1 assumed choice page per provider.
        val second = assembler.accept(first.target, ControlFixtures.providerPage(1, 2)) as CatalogAssemblyResult.NeedPage
        val relayA = CatalogRequestTarget.ChoicePage(ControlFixtures.relay, ControlFixtures.city, 0)
        assertEquals(relayA, second.target)
        assertEquals(CatalogLoadProgress(2, 4), second.progress)
        // This choice page declares 2 pages, so the total grows to 2 + 2 + 1 = 5, with 3 pages
        // done.
        val third = assembler.accept(relayA, ControlFixtures.choicePage(total = 2)) as CatalogAssemblyResult.NeedPage
        assertEquals(CatalogLoadProgress(3, 5), third.progress)
        // The second choice page of relay-a adds Rome, and the next target is relay-b's first
        // choice page.
        val fourth = assembler.accept(third.target, ControlFixtures.choicePage(index = 1, total = 2, choiceId = WireId("rome")))
            as CatalogAssemblyResult.NeedPage
        val relayB = WireId("relay-b")
        assertEquals(CatalogRequestTarget.ChoicePage(relayB, ControlFixtures.city, 0), fourth.target)
        val complete = assembler.accept(fourth.target, ControlFixtures.choicePage(provider = relayB)) as CatalogAssemblyResult.Complete
        // Relay A's City control merges both choice pages in page order under the one Europe
        // group.
        val control = complete.catalog.providers.first().controls.single()
        assertEquals("City", control.label)
        assertEquals(listOf("Oslo", "Rome"), control.choices.map { it.label })
        assertEquals(listOf(WireId("europe")), control.groups.map { it.id })
        assertEquals("Europe", control.groups.single().label)
        assertEquals(listOf("Relay A", "Relay B"), complete.catalog.providers.map { it.label })
    }

    @Test
    fun catalogAssemblyRefusesChangedRevisionsUnexpectedPagesAndOversizedCatalogs() {
        // The second provider page carries revision 8 while the first carried the fixtures' 7,
        // which is reported as CATALOG_CHANGED.
        val changed = EgressCatalogAssembler()
        val need = changed.accept(changed.firstTarget, ControlFixtures.providerPage(0, 2)) as CatalogAssemblyResult.NeedPage
        assertEquals(
            EgressControlFailureKind.CATALOG_CHANGED,
            rejected(changed.accept(need.target, ControlFixtures.providerPage(1, 2, CatalogRevision(8)))).kind,
        )
        // Answering the first target with page 1 instead of page 0 is rejected as INVALID_CATALOG.
        val skipped = EgressCatalogAssembler()
        assertEquals(
            EgressControlFailureKind.INVALID_CATALOG,
            rejected(skipped.accept(skipped.firstTarget, ControlFixtures.providerPage(1, 2))).kind,
        )
        // The first page declares 2 pages against a limit of 1, so the assembler rejects the
        // catalog before asking for page 1.
        val small = EgressCatalogAssembler(CatalogAssemblyLimits(maxProviderPages = 1, maxProviders = 8, maxControls = 8))
        assertEquals(
            EgressControlFailureKind.CATALOG_TOO_LARGE,
            rejected(small.accept(small.firstTarget, ControlFixtures.providerPage(0, 2))).kind,
        )
        // The first choice page is grouped under Europe and the second is ungrouped.
        val mixed = EgressCatalogAssembler()
        val relayA = (mixed.accept(mixed.firstTarget, ControlFixtures.providerPage()) as CatalogAssemblyResult.NeedPage).target
        val page1 = (mixed.accept(relayA, ControlFixtures.choicePage(total = 2)) as CatalogAssemblyResult.NeedPage).target
        assertEquals(
            "Choice pages mix grouped and ungrouped presentation",
            rejected(mixed.accept(page1, ControlFixtures.choicePage(index = 1, total = 2, grouped = false, choiceId = WireId("rome")))).detail,
        )
    }

    @Test
    fun routePolicyPagesAssembleInOrderAndContradictionsAreRefused() {
        val rules = (1..4).map { ControlFixtures.rule(it, it) }
        val assembler = RoutePolicyAssembler()
        // Page 0 of 2 with three rules asks for page index 1 next.
        val need = assembler.accept(0, ControlFixtures.routePage(rules.take(3), 0, 2)) as RoutePolicyAssemblyResult.NeedPage
        assertEquals(1, need.pageIndex)
        assertEquals(RoutePolicyLoadProgress(1, 2), need.progress)
        val complete = assembler.accept(1, ControlFixtures.routePage(rules.drop(3), 1, 2)) as RoutePolicyAssemblyResult.Complete
        // Rules from both pages are joined in order and equal the input list.
        assertEquals(rules, complete.snapshot.rules)
        assertEquals(ControlFixtures.relay, complete.snapshot.defaultProviderId)

        // This helper feeds pages to a fresh assembler and returns the detail of the last result,
        // which must be Rejected.
        fun refusal(vararg pages: Pair<Int, dev.galsanix.core.RoutePolicyPage>): String {
            val fresh = RoutePolicyAssembler()
            val results = pages.map { (index, page) -> fresh.accept(index, page) }
            return (results.last() as RoutePolicyAssemblyResult.Rejected).detail
        }
        // The second page reports requested revision 5 after the first reported 4.
        assertEquals(
            "The route policy changed while its pages were being loaded",
            refusal(0 to ControlFixtures.routePage(rules.take(3), 0, 2), 1 to ControlFixtures.routePage(rules.drop(3), 1, 2, requested = 5)),
        )
        // This page 0 of 2 holds two rules, where the passing case above held three on its
        // non-final page.
        assertEquals("A non-final route page was incomplete", refusal(0 to ControlFixtures.routePage(rules.take(2), 0, 2)))
        // Rule 2 listed before rule 1 breaks the ascending rule-id order.
        assertEquals(
            "The route policy is not in canonical rule-ID order",
            refusal(0 to ControlFixtures.routePage(listOf(rules[1], rules[0]))),
        )
    }

    @Test
    fun catalogValidatesSelectionsAgainstItsProviders() {
        // The catalog holds relay-a, whose City control has the single choice oslo.
        val assembler = EgressCatalogAssembler()
        val target = (assembler.accept(assembler.firstTarget, ControlFixtures.providerPage()) as CatalogAssemblyResult.NeedPage).target
        val catalog = (assembler.accept(target, ControlFixtures.choicePage()) as CatalogAssemblyResult.Complete).catalog
        assertEquals(SelectionValidation.Valid, catalog.validate(ControlFixtures.selection()))
        fun reason(selection: EgressSelection) = (catalog.validate(selection) as SelectionValidation.Invalid).reason
        assertEquals(
            "The selected provider is no longer available",
            reason(EgressSelection(WireId("gone"), ControlFixtures.selection().choices)),
        )
        // The `times` operator doubles the choices, so City appears twice.
        assertEquals(
            "A provider control was selected more than once",
            reason(EgressSelection(ControlFixtures.relay, ControlFixtures.selection().choices * 2)),
        )
        // An empty choice list leaves the City control unanswered.
        assertEquals("Choose one value for every provider control", reason(EgressSelection(ControlFixtures.relay, emptyList())))
        // paris is not among relay-a's choices.
        assertEquals("A provider choice is no longer available", reason(ControlFixtures.selection(WireId("paris"))))
    }

    /**
     * This operator repeats the list `count` times; for example, [a] * 2 = [a, a].
     */
    private operator fun <T> List<T>.times(count: Int) = List(count) { this }.flatten()
}
