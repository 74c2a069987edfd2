/*
 * Builds relay control messages for the app tests: catalog provider and choice pages, an egress
 * selection and status, route rules, route policy pages, and replies tied to a request's id. The
 * defaults describe one consistent relay: catalog revision 7 and provider relay-a with a single
 * City control whose default choice is oslo. Tests therefore override only the field they
 * exercise.
 */
package dev.galsanix.app

import dev.galsanix.core.CatalogPageContent
import dev.galsanix.core.CatalogRevision
import dev.galsanix.core.Choice
import dev.galsanix.core.ChoiceDescriptor
import dev.galsanix.core.ChoiceDescriptorPage
import dev.galsanix.core.ChoiceGroup
import dev.galsanix.core.ChoiceGroupKind
import dev.galsanix.core.ControlEnvelope
import dev.galsanix.core.ControlMessage
import dev.galsanix.core.EgressHealth
import dev.galsanix.core.EgressLifecycle
import dev.galsanix.core.EgressObservations
import dev.galsanix.core.EgressState
import dev.galsanix.core.EgressStatus
import dev.galsanix.core.Ipv4Cidr
import dev.galsanix.core.ObservationOutcome
import dev.galsanix.core.PageInfo
import dev.galsanix.core.ProbeObservation
import dev.galsanix.core.ProviderCatalogPage
import dev.galsanix.core.ProviderControl
import dev.galsanix.core.ProviderDescriptor
import dev.galsanix.core.ProviderDescriptorPage
import dev.galsanix.core.RecentFlowObservation
import dev.galsanix.core.RouteApplicationStatus
import dev.galsanix.core.RoutePolicyPage
import dev.galsanix.core.RoutePolicyRevision
import dev.galsanix.core.RouteRule
import dev.galsanix.core.RouteRuleId
import dev.galsanix.core.RouteRuleLabel
import dev.galsanix.core.RouteTargetDescriptor
import dev.galsanix.core.SelectedChoice
import dev.galsanix.core.UnixMillis
import dev.galsanix.core.WireId
import dev.galsanix.core.WireLabel
import dev.galsanix.core.WireSelection

/** Relay-side control messages shared by the app tests. */
internal object ControlFixtures {
    /**
     * Every provider and choice page uses this revision unless a test passes another.
     */
    val revision = CatalogRevision(7)
    val relay = WireId("relay-a")
    val city = WireId("city")
    val oslo = WireId("oslo")

    /**
     * Each page holds one provider, and its id and label come from the page index: index 0 gives
     * relay-a / "Relay A", index 1 gives relay-b / "Relay B". Every provider has the one City
     * control.
     */
    fun providerPage(index: Int = 0, total: Int = 1, catalogRevision: CatalogRevision = revision) =
        ProviderCatalogPage(
            catalogRevision,
            CatalogPageContent.Providers(
                ProviderDescriptorPage(
                    PageInfo(index, total),
                    listOf(
                        ProviderDescriptor(
                            WireId("relay-${'a' + index}"),
                            WireLabel("Relay ${'A' + index}"),
                            controls = listOf(ProviderControl.SingleChoice(city, WireLabel("City"))),
                        ),
                    ),
                ),
            ),
        )

    /**
     * Each page holds one choice, either in the named Europe group or ungrouped. Its label is the
     * id with the first letter uppercased, so rome gives "Rome". The revision is always the
     * fixture revision.
     */
    fun choicePage(
        provider: WireId = relay,
        index: Int = 0,
        total: Int = 1,
        grouped: Boolean = true,
        choiceId: WireId = oslo,
    ) = ProviderCatalogPage(
        revision,
        CatalogPageContent.Choices(
            ChoiceDescriptorPage(
                provider,
                city,
                PageInfo(index, total),
                listOf(
                    ChoiceGroup(
                        if (grouped) ChoiceGroupKind.Named(WireId("europe"), WireLabel("Europe")) else ChoiceGroupKind.Ungrouped,
                        listOf(Choice.Standard(ChoiceDescriptor(choiceId, WireLabel(choiceId.value.replaceFirstChar(Char::uppercase))))),
                    ),
                ),
            ),
        ),
    )

    /**
     * Selects `choice` for relay-a's City control; the default is oslo.
     */
    fun selection(choice: WireId = oslo) = EgressSelection(relay, listOf(EgressSelectedChoice(city, choice)))

    /**
     * The requested selection is always relay-a / City / oslo. The applied selection is the same
     * only when `applied` is true, and all observations are UNKNOWN.
     */
    fun status(
        lifecycle: EgressLifecycle = EgressLifecycle.CONNECTED,
        health: EgressHealth = EgressHealth.HEALTHY,
        applied: Boolean = true,
        forwardingClosed: Boolean = false,
    ): EgressStatus {
        val wire = WireSelection(relay, listOf(SelectedChoice(city, oslo)))
        return EgressStatus(
            catalogRevision = revision,
            requested = wire,
            applied = if (applied) wire else null,
            state = EgressState(lifecycle, health, applied, forwardingClosed),
            observations = EgressObservations(
                UnixMillis(1),
                ProbeObservation(ObservationOutcome.UNKNOWN, null),
                ProbeObservation(ObservationOutcome.UNKNOWN, null),
                RecentFlowObservation(ObservationOutcome.UNKNOWN, null, null),
                null,
            ),
        )
    }

    /**
     * The id is 16 copies of one byte, so a larger `byte` gives a later id in ascending order.
     */
    fun ruleId(byte: Int) = RouteRuleId(ByteArray(16) { byte.toByte() })

    fun rule(byte: Int, network: Int, prefix: Int = 16, target: WireId = relay) = RouteRule(
        id = ruleId(byte),
        label = RouteRuleLabel("Rule $byte"),
        destination = Ipv4Cidr(byteArrayOf(10, network.toByte(), 0, 0), prefix),
        targetProviderId = target,
        enabled = true,
    )

    /**
     * The applied revision defaults to the requested one, which gives APPLIED; a different or null
     * applied revision gives PENDING. The default revision is 4, and relay-a is both the default
     * provider and the only target.
     */
    fun routePage(
        rules: List<RouteRule>,
        index: Int = 0,
        total: Int = 1,
        requested: Long = 4,
        applied: Long? = requested,
    ) = RoutePolicyPage(
        requestedRevision = RoutePolicyRevision(requested),
        appliedRevision = applied?.let(::RoutePolicyRevision),
        applicationStatus = if (applied == requested) RouteApplicationStatus.APPLIED else RouteApplicationStatus.PENDING,
        statusMessage = null,
        page = PageInfo(index, total),
        defaultProviderId = relay,
        targets = listOf(RouteTargetDescriptor(relay, RouteRuleLabel("Relay A"), true)),
        rules = rules,
    )

    /** The answer the relay gives to [request]. */
    fun reply(request: ControlEnvelope, message: ControlMessage) = ControlEnvelope(request.requestId, message)
}
