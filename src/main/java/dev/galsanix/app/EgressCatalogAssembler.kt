/*
 * Builds a provider catalog from a series of paged server responses, working as a step-by-step
 * state machine. The caller requests `firstTarget`, passes each response to `accept` along with
 * the target it asked for, and follows `NeedPage` results until it gets `Complete` or `Rejected`.
 * Provider pages are read in index order first. After that, every control of every provider is
 * flattened into one list, and each control's choice pages are requested in turn, page by page.
 * Every page must carry the revision of the first page, and configured limits reject catalogs that
 * are too large.
 */
package dev.galsanix.app

import dev.galsanix.core.CatalogPageContent
import dev.galsanix.core.CatalogRequestTarget
import dev.galsanix.core.CatalogRevision
import dev.galsanix.core.Choice
import dev.galsanix.core.ChoiceDescriptorPage
import dev.galsanix.core.ChoiceGroup
import dev.galsanix.core.ChoiceGroupKind
import dev.galsanix.core.ProviderCatalogPage
import dev.galsanix.core.ProviderControl
import dev.galsanix.core.ProviderDescriptor
import dev.galsanix.core.ProviderDescriptorPage
import dev.galsanix.core.WireId

/**
 * State builds up across calls and nothing resets it, so each catalog load needs a fresh instance,
 * fed responses in the order of the targets it returns.
 */
internal class EgressCatalogAssembler(
    private val limits: CatalogAssemblyLimits = CatalogAssemblyLimits(),
) {
    /**
     * Loading always starts at provider page 0, before any provider or control is known.
     */
    val firstTarget: CatalogRequestTarget = CatalogRequestTarget.ProviderPage(0)
    val acceptedRevision: CatalogRevision?
        get() = revision

    /**
     * Set from the first page that is accepted; any later page with a different revision is
     * rejected as a catalog change.
     */
    private var revision: CatalogRevision? = null
    private val providers = mutableListOf<ProviderDescriptor>()
    /**
     * Detects a provider id that appears on more than one provider page.
     */
    private val providerIds = mutableSetOf<WireId>()
    /**
     * Taken from the first provider page; every later provider page must report the same total.
     */
    private var providerPageTotal: Int? = null
    private var nextProviderPage = 0
    /**
     * Stays null until all provider pages have arrived. The order of the flattened list sets the
     * order in which controls get their choice pages.
     */
    private var controls: List<ControlKey>? = null
    private var nextControlIndex = 0
    private var nextChoicePage = 0
    private val choices = mutableMapOf<ControlKey, ChoiceAccumulator>()
    private var completedPages = 0
    /**
     * Starts at 1 because at least the first provider page is expected. It is then replaced by the
     * provider page total and grows as controls and their choice page totals become known.
     */
    private var knownPages = 1
    /**
     * Counts choices across all controls, for the catalog-wide choice limit.
     */
    private var totalChoices = 0

    fun accept(
        expectedTarget: CatalogRequestTarget,
        page: ProviderCatalogPage,
    ): CatalogAssemblyResult {
        // The revision is checked before the target kind, so a changed catalog is reported as
        // `CATALOG_CHANGED` even when the page would also be invalid.
        acceptRevision(page.revision)?.let { return it }
        return when (expectedTarget) {
            is CatalogRequestTarget.ProviderPage -> acceptProviderPage(expectedTarget, page)
            is CatalogRequestTarget.ChoicePage -> acceptChoicePage(expectedTarget, page)
        }
    }

    private fun acceptRevision(candidate: CatalogRevision): CatalogAssemblyResult.Rejected? {
        val accepted = revision
        if (accepted != null && accepted != candidate) {
            return rejected(
                EgressControlFailureKind.CATALOG_CHANGED,
                "The provider catalog changed while its pages were loading",
            )
        }
        revision = candidate
        return null
    }

    private fun acceptProviderPage(
        expected: CatalogRequestTarget.ProviderPage,
        response: ProviderCatalogPage,
    ): CatalogAssemblyResult {
        val page = (response.content as? CatalogPageContent.Providers)?.page
            ?: return invalid("The server returned choices for a provider-page request")
        // Both the caller's target and the server's page index must match the cursor, so skipped
        // or repeated pages are rejected.
        if (expected.pageIndex != nextProviderPage || page.page.index != expected.pageIndex) {
            return invalid("The server returned an unexpected provider page")
        }
        providerPageTotal?.let {
            if (it != page.page.total) return invalid("Provider pages disagree about their total page count")
        }
        if (page.page.total > limits.maxProviderPages) return tooLarge("The server advertised too many provider pages")
        providerPageTotal = page.page.total
        knownPages = page.page.total
        // The provider limit is checked against the whole page before any of its providers are
        // added.
        if (providers.size + page.providers.size > limits.maxProviders) {
            return tooLarge("The provider catalog exceeds the client provider limit")
        }
        page.providers.forEach {
            if (!providerIds.add(it.id)) return invalid("Provider ${it.id.value} appears on more than one page")
            // Stores a copy with its own controls list, so the stored descriptor does not share
            // that list with the response.
            providers += it.copy(controls = it.controls.toList())
        }
        completedPages += 1
        nextProviderPage += 1
        // More provider pages remain, so the next index is requested.
        if (nextProviderPage < page.page.total) return need(CatalogRequestTarget.ProviderPage(nextProviderPage))

        // All provider pages are in; every control now needs its own choice pages.
        val flattened = providers.flatMap { provider ->
            provider.controls.map { control -> ControlKey(provider.id, control.id) }
        }
        if (flattened.size > limits.maxControls) return tooLarge("The provider catalog exceeds the client control limit")
        controls = flattened
        // Each control counts as one page until its first choice page reveals its real total. For
        // example, 2 provider pages and 3 controls give 5 known pages.
        knownPages += flattened.size
        // A catalog with no controls completes at once, without any choice requests.
        return if (flattened.isEmpty()) complete() else need(firstChoiceTarget(flattened.first()))
    }

    private fun acceptChoicePage(
        expected: CatalogRequestTarget.ChoicePage,
        response: ProviderCatalogPage,
    ): CatalogAssemblyResult {
        val page = (response.content as? CatalogPageContent.Choices)?.page
            ?: return invalid("The server returned providers for a choice-page request")
        // This is null both before the provider pages finish, because `controls` is still null,
        // and after the last control is done.
        val control = currentControl()
            ?: return invalid("The server returned a choice page after catalog completion")
        // The cursor's control, the caller's target and the server's page must all name the same
        // control, and the page index must equal the choice page cursor.
        if (control.providerId != expected.providerId ||
            control.controlId != expected.controlId ||
            page.providerId != expected.providerId ||
            page.controlId != expected.controlId ||
            expected.pageIndex != nextChoicePage ||
            page.page.index != expected.pageIndex
        ) {
            return invalid("The server returned choices for an unexpected provider control")
        }
        val accumulator = choices.getOrPut(control) { ChoiceAccumulator() }
        accumulator.totalPages?.let {
            if (it != page.page.total) return invalid("Choice pages disagree about their total page count")
        }
        if (page.page.total > limits.maxChoicePagesPerControl) {
            return tooLarge("A provider control advertised too many choice pages")
        }
        // Only the first page of a control adjusts `knownPages`. Its placeholder page is already
        // counted, so a total of 4 adds 3: for example, 5 known pages become 8.
        if (accumulator.totalPages == null) {
            accumulator.totalPages = page.page.total
            knownPages += page.page.total - 1
        }
        // Whether the page is grouped is read from its first group's kind, and every page of the
        // control must agree.
        val groupedPage = page.groups.first().kind is ChoiceGroupKind.Named
        accumulator.grouped?.let {
            if (it != groupedPage) return invalid("Choice pages mix grouped and ungrouped presentation")
        }
        accumulator.grouped = groupedPage
        page.groups.forEach { group ->
            val groupId = (group.kind as? ChoiceGroupKind.Named)?.id
            val label = (group.kind as? ChoiceGroupKind.Named)?.label?.value
            // A group seen on an earlier page is reused, but only if its label matches; otherwise
            // a new group is created and recorded.
            val accumulated = accumulator.groups[groupId]
                ?.also { if (it.label != label) return invalid("A choice group changed its label across pages") }
                ?: MutableGroup(label).also { accumulator.groups[groupId] = it }
            group.choices.forEach { raw ->
                val choice = EgressChoiceOption.fromWire(raw)
                if (!accumulator.choiceIds.add(choice.id)) {
                    return invalid("Choice ${choice.id.value} appears on more than one page")
                }
                if (choice.kind == EgressChoiceKind.AUTOMATIC) {
                    if (accumulator.automaticChoice != null) {
                        return invalid("A provider control has more than one automatic choice")
                    }
                    accumulator.automaticChoice = choice.id
                }
                // The per-control limit uses the id set, which already includes this choice, and
                // the catalog limit counts it in advance. The check runs before the choice is
                // stored.
                if (accumulator.choiceIds.size > limits.maxChoicesPerControl ||
                    totalChoices + 1 > limits.maxChoicesAcrossCatalog
                ) {
                    return tooLarge("The provider choices exceed the client catalog limit")
                }
                accumulated.choices += choice
                totalChoices += 1
            }
        }
        completedPages += 1
        nextChoicePage += 1
        if (nextChoicePage < page.page.total) {
            return need(CatalogRequestTarget.ChoicePage(control.providerId, control.controlId, nextChoicePage))
        }
        // This control's pages are done, so the cursor moves to the next control and the page
        // cursor restarts at 0.
        nextControlIndex += 1
        nextChoicePage = 0
        // Either requests page 0 of the next control or, past the last control, builds the
        // finished catalog.
        return currentControl()?.let { need(firstChoiceTarget(it)) } ?: complete()
    }

    private fun firstChoiceTarget(control: ControlKey): CatalogRequestTarget.ChoicePage =
        CatalogRequestTarget.ChoicePage(
            providerId = control.providerId,
            controlId = control.controlId,
            pageIndex = 0,
        )

    /**
     * `getOrNull` returns null past the end of the list, and the null `controls` also gives null.
     */
    private fun currentControl(): ControlKey? = controls?.getOrNull(nextControlIndex)

    private fun need(target: CatalogRequestTarget) = CatalogAssemblyResult.NeedPage(
        target = target,
        progress = CatalogLoadProgress(completedPages = completedPages, knownPages = knownPages),
    )

    private fun complete(): CatalogAssemblyResult {
        // `accept` sets the revision before any path that can reach this point, so it is not null
        // here.
        val revision = checkNotNull(revision)
        return CatalogAssemblyResult.Complete(
            EgressCatalog(
                revision = revision,
                providers = providers.map { provider ->
                    EgressProvider(
                        id = provider.id,
                        label = provider.label.value,
                        description = provider.description?.value,
                        controls = provider.controls.map { wireControl ->
                            val control = wireControl as ProviderControl.SingleChoice
                            // Choices are looked up by provider and control id. Groups keep the
                            // order in which they were first seen, and `orEmpty` yields no groups
                            // if there is no accumulator.
                            val accumulated = choices[ControlKey(provider.id, control.id)]
                            EgressChoiceControl(
                                id = control.id,
                                label = control.label.value,
                                description = control.description?.value,
                                groups = accumulated?.groups.orEmpty().map { (groupId, group) ->
                                    EgressChoiceGroup(
                                        id = groupId,
                                        label = group.label,
                                        choices = group.choices.toList(),
                                    )
                                },
                            )
                        },
                    )
                },
            ),
        )
    }

    private fun invalid(detail: String) =
        rejected(EgressControlFailureKind.INVALID_CATALOG, detail)

    private fun tooLarge(detail: String) =
        rejected(EgressControlFailureKind.CATALOG_TOO_LARGE, detail)

    private fun rejected(kind: EgressControlFailureKind, detail: String) =
        CatalogAssemblyResult.Rejected(kind, detail)

    /**
     * Data-class equality lets this provider and control id pair serve as a map key and be
     * compared directly with target ids.
     */
    private data class ControlKey(
        val providerId: WireId,
        val controlId: WireId,
    )

    private data class MutableGroup(
        val label: String?,
        val choices: MutableList<EgressChoiceOption> = mutableListOf(),
    )

    /**
     * Holds one control's state across its choice pages: groups, seen ids, the page total, the
     * single automatic choice and whether the control is grouped.
     */
    private data class ChoiceAccumulator(
        val groups: LinkedHashMap<WireId?, MutableGroup> = linkedMapOf(),
        val choiceIds: MutableSet<WireId> = mutableSetOf(),
        var totalPages: Int? = null,
        var automaticChoice: WireId? = null,
        var grouped: Boolean? = null,
    )
}
