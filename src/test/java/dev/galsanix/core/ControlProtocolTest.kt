package dev.galsanix.core

import dev.galsanix.core.BondProtocol.Direction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ControlProtocolTest {
    private val revision = CatalogRevision(3)
    private val selection = WireSelection(WireId("relay-a"), listOf(SelectedChoice(WireId("city"), WireId("oslo"))))
    private val observedAt = UnixMillis(1_000)
    private val rule = RouteRule(
        id = RouteRuleId(ByteArray(16) { 1 }),
        label = RouteRuleLabel("Office"),
        destination = Ipv4Cidr(byteArrayOf(10, 0, 0, 0), 8),
        targetProviderId = WireId("relay-a"),
        enabled = true,
    )

    private fun status() = EgressStatus(
        catalogRevision = revision,
        requested = selection,
        applied = selection,
        state = EgressState(EgressLifecycle.CONNECTED, EgressHealth.HEALTHY, true, false),
        observations = EgressObservations(
            observedAt = observedAt,
            dnsProbe = ProbeObservation(ObservationOutcome.SUCCEEDED, observedAt),
            httpsProbe = ProbeObservation(ObservationOutcome.FAILED, null),
            recentFlow = RecentFlowObservation(ObservationOutcome.SUCCEEDED, LatencyMillis(40), LossBasisPoints(25)),
            publicEgressIdentity = WireStatusValue("203.0.113.9"),
        ),
        reason = WireDescription("ok"),
        fields = listOf(StatusField(WireId("exit"), WireLabel("Exit"), WireStatusValue("Oslo"))),
    )

    private fun routePage(
        status: RouteApplicationStatus = RouteApplicationStatus.APPLIED,
        applied: RoutePolicyRevision? = RoutePolicyRevision(2),
        message: RouteStatusMessage? = null,
        rules: List<RouteRule> = listOf(rule),
    ) = RoutePolicyPage(
        requestedRevision = RoutePolicyRevision(2),
        appliedRevision = applied,
        applicationStatus = status,
        statusMessage = message,
        page = PageInfo(0, 1),
        defaultProviderId = WireId("relay-a"),
        targets = listOf(RouteTargetDescriptor(WireId("relay-a"), RouteRuleLabel("Relay A"), true)),
        rules = rules,
    )

    private val messages: List<ControlMessage> = listOf(
        ControlMessage.CatalogRequest(
            ProviderCatalogRequest(revision, CatalogRequestTarget.ChoicePage(WireId("relay-a"), WireId("city"), 1)),
        ),
        ControlMessage.CatalogPage(
            ProviderCatalogPage(
                revision,
                CatalogPageContent.Providers(
                    ProviderDescriptorPage(
                        PageInfo(0, 2),
                        listOf(
                            ProviderDescriptor(
                                WireId("relay-a"),
                                WireLabel("Relay A"),
                                WireDescription("First"),
                                listOf(ProviderControl.SingleChoice(WireId("city"), WireLabel("City"))),
                            ),
                        ),
                    ),
                ),
            ),
        ),
        ControlMessage.CatalogPage(
            ProviderCatalogPage(
                revision,
                CatalogPageContent.Choices(
                    ChoiceDescriptorPage(
                        WireId("relay-a"),
                        WireId("city"),
                        PageInfo(1, 2),
                        listOf(
                            ChoiceGroup(
                                ChoiceGroupKind.Named(WireId("europe"), WireLabel("Europe")),
                                listOf(
                                    Choice.Automatic(ChoiceDescriptor(WireId("auto"), WireLabel("Fastest"))),
                                    Choice.Standard(ChoiceDescriptor(WireId("oslo"), WireLabel("Oslo"), WireDescription("NO"))),
                                ),
                            ),
                        ),
                    ),
                ),
            ),
        ),
        ControlMessage.StatusRequest,
        ControlMessage.Status(status()),
        ControlMessage.ApplySelection(ApplySelectionRequest(revision, selection)),
        ControlMessage.Result(CommandResult(revision, CommandOutcome.STALE_CATALOG, WireDescription("reload"))),
        ControlMessage.RoutePolicyRequestMessage(RoutePolicyRequest(2)),
        ControlMessage.RoutePolicyPageMessage(routePage()),
        ControlMessage.MutateRouteRule(
            RouteRuleMutation(RouteMutationId(ByteArray(16) { 2 }), RoutePolicyRevision(2), RouteRuleOperation.Put(rule)),
        ),
        ControlMessage.MutateRouteRule(
            RouteRuleMutation(RouteMutationId(ByteArray(16) { 3 }), RoutePolicyRevision(2), RouteRuleOperation.Delete(rule.id)),
        ),
        ControlMessage.RouteMutationResultMessage(
            RouteMutationResult(RouteMutationId(ByteArray(16) { 2 }), RoutePolicyRevision(3), null, RouteMutationOutcome.CONFLICT, RouteStatusMessage("overlap")),
        ),
    )

    private fun payloadOf(message: ControlMessage) =
        ControlProtocol.encode(ControlEnvelope(ControlRequestId(1), message)).payload

    @Test
    fun everyMessageKindRoundTripsThroughASealedFrame() {
        BondProtocol.WireCodec(ByteArray(32) { 4 }).use { wire ->
            val session = wire.session(5)
            messages.forEachIndexed { index, message ->
                val envelope = ControlEnvelope(ControlRequestId(11), message)
                val record = ControlProtocol.encode(envelope)
                val frame = wire.open(record.seal(session, index + 1L), record.direction)
                assertEquals(envelope, ControlProtocol.decodeFrame(frame, record.direction))
            }
        }
    }

    @Test
    fun decoderRefusesWrongDirectionVersionFlagsAndTrailingBytes() {
        val request = payloadOf(ControlMessage.StatusRequest)
        val id = ControlRequestId(1)
        assertEquals(listOf<Byte>(1, 3, 0, 0), request.toList())
        assertThrows(ControlProtocolException::class.java) {
            ControlProtocol.decodePayload(id, request, Direction.SERVER_TO_CLIENT)
        }
        assertThrows(ControlProtocolException::class.java) {
            ControlProtocol.decodePayload(id, byteArrayOf(2, 3, 0, 0), Direction.CLIENT_TO_SERVER)
        }
        assertThrows(ControlProtocolException::class.java) {
            ControlProtocol.decodePayload(id, byteArrayOf(1, 3, 0, 1), Direction.CLIENT_TO_SERVER)
        }
        assertThrows(ControlProtocolException::class.java) {
            ControlProtocol.decodePayload(id, request + 0, Direction.CLIENT_TO_SERVER)
        }
        assertThrows(ControlProtocolException::class.java) {
            ControlProtocol.decodePayload(id, byteArrayOf(1, 11, 0, 0), Direction.CLIENT_TO_SERVER)
        }
        val apply = payloadOf(ControlMessage.ApplySelection(ApplySelectionRequest(revision, selection)))
        assertThrows(ControlProtocolException::class.java) {
            ControlProtocol.decodePayload(id, apply.copyOf(apply.size - 1), Direction.CLIENT_TO_SERVER)
        }
    }

    @Test
    fun overLongListsAreRefusedOnBothSides() {
        val nine = List(9) { SelectedChoice(WireId("c$it"), WireId("x")) }
        assertThrows(ControlProtocolException::class.java) { WireSelection(WireId("relay-a"), nine) }
        // A selection count byte of 9 is refused by the decoder as well.
        val apply = payloadOf(ControlMessage.ApplySelection(ApplySelectionRequest(revision, selection)))
        val countOffset = 4 + 8 + 2 + "relay-a".length
        apply[countOffset] = 9
        assertThrows(ControlProtocolException::class.java) {
            ControlProtocol.decodePayload(ControlRequestId(1), apply, Direction.CLIENT_TO_SERVER)
        }
        assertThrows(ControlProtocolException::class.java) { routePage(rules = List(4) { rule }) }
    }

    @Test
    fun inconsistentRouteStatesAreRefused() {
        assertThrows(ControlProtocolException::class.java) {
            routePage(status = RouteApplicationStatus.APPLIED, applied = RoutePolicyRevision(1))
        }
        assertThrows(ControlProtocolException::class.java) {
            routePage(status = RouteApplicationStatus.FAILED_CLOSED, applied = null, message = null)
        }
        routePage(status = RouteApplicationStatus.FAILED_CLOSED, applied = null, message = RouteStatusMessage("down"))
        val overlapping = rule.copy(id = RouteRuleId(ByteArray(16) { 9 }), destination = Ipv4Cidr(byteArrayOf(10, 1, 0, 0), 16))
        assertThrows(ControlProtocolException::class.java) { routePage(rules = listOf(rule, overlapping)) }
        assertThrows(ControlProtocolException::class.java) {
            RouteMutationResult(RouteMutationId(ByteArray(16) { 1 }), RoutePolicyRevision(2), RoutePolicyRevision(2), RouteMutationOutcome.ACCEPTED, RouteStatusMessage("x"))
        }
        assertThrows(ControlProtocolException::class.java) {
            RouteMutationResult(RouteMutationId(ByteArray(16) { 1 }), RoutePolicyRevision(2), null, RouteMutationOutcome.FAILED, null)
        }
    }

    @Test
    fun ungroupedChoicesCannotSitBesideANamedGroup() {
        val choice = Choice.Standard(ChoiceDescriptor(WireId("oslo"), WireLabel("Oslo")))
        val other = Choice.Standard(ChoiceDescriptor(WireId("rome"), WireLabel("Rome")))
        assertThrows(ControlProtocolException::class.java) {
            ChoiceDescriptorPage(
                WireId("relay-a"),
                WireId("city"),
                PageInfo(0, 1),
                listOf(
                    ChoiceGroup(ChoiceGroupKind.Ungrouped, listOf(choice)),
                    ChoiceGroup(ChoiceGroupKind.Named(WireId("eu"), WireLabel("EU")), listOf(other)),
                ),
            )
        }
    }
}
