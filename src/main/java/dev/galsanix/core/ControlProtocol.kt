/*
 * Converts typed control messages to and from versioned binary payloads, and rejects anything that
 * breaks the protocol's shape, size or direction rules. Encoding validates the message first. It
 * then writes a header of version, message type and a zero flags value, then the message body, and
 * wraps the result with its request id and a direction taken from the message type. Decoding runs
 * the same steps in reverse: frame checks, payload size, header, direction for the type, then a
 * body decoder that must read fields in exactly the order its paired encoder writes them. The
 * top-level validate functions hold the content rules applied before encoding: count limits,
 * unique identifiers and cross-field consistency.
 */
package dev.galsanix.core

import dev.galsanix.core.BondProtocol.Direction
import dev.galsanix.core.BondProtocol.Frame
import dev.galsanix.core.BondProtocol.MessageType
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

/** Versioned binary codec for typed CONTROL payloads. */
object ControlProtocol {
    /**
     * Every encoded payload carries this value, and decodePayload rejects any payload with a
     * different one. Changing CONTROL_VERSION therefore makes peers on the old and new values
     * refuse each other's payloads.
     */
    private const val VERSION = CONTROL_VERSION

    /**
     * Validation runs before any bytes are written, so an invalid message throws
     * ControlProtocolException and produces no record. The direction comes from the message class
     * rather than from the caller, so a record can never carry a message with the wrong direction.
     */
    fun encode(envelope: ControlEnvelope): ControlRecord {
        validateMessage(envelope.message)
        val writer = Writer()
        writer.u8(VERSION)
        writer.u8(messageType(envelope.message))
        // Flags are always written as zero, and decodePayload rejects any nonzero value. Any new
        // flag therefore needs both sides changed together.
        writer.u16(0)
        encodeMessage(writer, envelope.message)
        return ControlRecord(
            requestId = envelope.requestId,
            direction = messageDirection(envelope.message),
            payload = writer.finish(),
        )
    }

    /**
     * Only CONTROL frames with zero header flags are accepted. The header's value field becomes
     * the request id, and the payload goes through decodePayload with the direction the caller
     * supplies.
     */
    fun decodeFrame(frame: Frame, direction: Direction): ControlEnvelope {
        if (frame.header.type != MessageType.CONTROL) {
            throw ControlProtocolException("Record is not a GalsaNix CONTROL record")
        }
        if (frame.header.flags != 0) {
            throw ControlProtocolException("Unsupported CONTROL record flags: ${frame.header.flags}")
        }
        return decodePayload(ControlRequestId(frame.header.value), frame.payload, direction)
    }

    /**
     * Checks run cheapest first: payload size, then version, type and flags, then whether the type
     * may travel in the given direction, and only then the body. For example, a client-to-server
     * type such as 5 arriving as SERVER_TO_CLIENT is rejected before any body field is read.
     */
    fun decodePayload(requestId: ControlRequestId, payload: ByteArray, direction: Direction): ControlEnvelope {
        // The limit applies to the raw array, header included, so an oversized payload is refused
        // before a Reader is built. A 1153-byte payload throws; a 1152-byte one goes on to the
        // header checks.
        if (payload.size > MAX_CONTROL_PAYLOAD_SIZE) {
            throw ControlProtocolException(
                "Control payload is ${payload.size} bytes; maximum is $MAX_CONTROL_PAYLOAD_SIZE",
            )
        }
        val reader = Reader(payload)
        val version = reader.u8()
        if (version != VERSION) {
            throw ControlProtocolException("Unsupported control envelope version: $version")
        }
        val type = reader.u8()
        val flags = reader.u16()
        if (flags != 0) {
            throw ControlProtocolException("Unsupported control envelope flags: $flags")
        }
        // This runs before decodeMessage, so an unknown type fails here with the same text
        // decodeMessage would use.
        validateMessageDirection(type, direction)
        val message = decodeMessage(reader, type)
        reader.finish()
        return ControlEnvelope(requestId, message)
    }

    /**
     * Type numbers alternate by direction: odd numbers are client-to-server requests and even
     * numbers are server-to-client replies. This table, messageDirection, validateMessageDirection
     * and decodeMessage must agree. Changing a number here alone would make decodePayload reject
     * or misread the message.
     */
    private fun messageType(message: ControlMessage): Int = when (message) {
        is ControlMessage.CatalogRequest -> 1
        is ControlMessage.CatalogPage -> 2
        // StatusRequest is matched by value rather than with is, so it is a single object. It has
        // no body and decodes back to that same object.
        ControlMessage.StatusRequest -> 3
        is ControlMessage.Status -> 4
        is ControlMessage.ApplySelection -> 5
        is ControlMessage.Result -> 6
        is ControlMessage.RoutePolicyRequestMessage -> 7
        is ControlMessage.RoutePolicyPageMessage -> 8
        is ControlMessage.MutateRouteRule -> 9
        is ControlMessage.RouteMutationResultMessage -> 10
    }

    /**
     * Must match the odd/even split in validateMessageDirection, because the direction set here on
     * encode is the one checked on decode.
     */
    private fun messageDirection(message: ControlMessage): Direction = when (message) {
        is ControlMessage.CatalogRequest,
        ControlMessage.StatusRequest,
        is ControlMessage.ApplySelection,
        is ControlMessage.RoutePolicyRequestMessage,
        is ControlMessage.MutateRouteRule,
        -> Direction.CLIENT_TO_SERVER
        is ControlMessage.CatalogPage,
        is ControlMessage.Status,
        is ControlMessage.Result,
        is ControlMessage.RoutePolicyPageMessage,
        is ControlMessage.RouteMutationResultMessage,
        -> Direction.SERVER_TO_CLIENT
    }

    /**
     * Because this runs before decodeMessage, an unknown type number throws here. For example,
     * type 11 is rejected whatever the direction.
     */
    private fun validateMessageDirection(type: Int, actual: Direction) {
        val expected = when (type) {
            1, 3, 5, 7, 9 -> Direction.CLIENT_TO_SERVER
            2, 4, 6, 8, 10 -> Direction.SERVER_TO_CLIENT
            else -> throw ControlProtocolException("Unsupported control message type: $type")
        }
        if (actual != expected) {
            throw ControlProtocolException("Control message type $type is invalid for $actual")
        }
    }

    /**
     * Each branch writes fields in the exact order its decoder reads them. Swapping two writes
     * would not fail here, but the other side would misparse the message.
     */
    private fun encodeMessage(writer: Writer, message: ControlMessage) {
        when (message) {
            is ControlMessage.CatalogRequest -> encodeCatalogRequest(writer, message.request)
            is ControlMessage.CatalogPage -> encodeCatalogPage(writer, message.page)
            // A status request carries no body, so its payload is only the header.
            ControlMessage.StatusRequest -> Unit
            is ControlMessage.Status -> encodeStatus(writer, message.status)
            is ControlMessage.ApplySelection -> {
                writer.u64(message.request.catalogRevision.value)
                encodeSelection(writer, message.request.selection)
            }
            is ControlMessage.Result -> {
                writer.u64(message.result.catalogRevision.value)
                writer.u8(message.result.outcome.wireValue)
                writer.optionalDescription(message.result.message)
            }
            is ControlMessage.RoutePolicyRequestMessage -> writer.u16(message.request.pageIndex)
            is ControlMessage.RoutePolicyPageMessage -> encodeRoutePolicyPage(writer, message.page)
            is ControlMessage.MutateRouteRule -> encodeRouteMutation(writer, message.mutation)
            is ControlMessage.RouteMutationResultMessage -> encodeRouteMutationResult(writer, message.result)
        }
    }

    /**
     * Kotlin evaluates constructor arguments in the order they are written, so the argument order
     * inside each branch is the wire order. For type 5, the revision is read before the selection,
     * matching encodeMessage.
     */
    private fun decodeMessage(reader: Reader, type: Int): ControlMessage = when (type) {
        1 -> ControlMessage.CatalogRequest(decodeCatalogRequest(reader))
        2 -> ControlMessage.CatalogPage(decodeCatalogPage(reader))
        3 -> ControlMessage.StatusRequest
        4 -> ControlMessage.Status(decodeStatus(reader))
        5 -> ControlMessage.ApplySelection(
            ApplySelectionRequest(
                catalogRevision = reader.revision(),
                selection = decodeSelection(reader),
            ),
        )
        // The outcome is mapped through decodeCommandOutcome, so an unknown outcome value fails
        // the whole message.
        6 -> ControlMessage.Result(
            CommandResult(
                catalogRevision = reader.revision(),
                outcome = decodeCommandOutcome(reader.u8()),
                message = reader.optionalDescription(),
            ),
        )
        // The page index is read directly with u16 here, not through the requestedPage read used
        // for catalog requests.
        7 -> ControlMessage.RoutePolicyRequestMessage(RoutePolicyRequest(reader.u16()))
        8 -> ControlMessage.RoutePolicyPageMessage(decodeRoutePolicyPage(reader))
        9 -> ControlMessage.MutateRouteRule(decodeRouteMutation(reader))
        10 -> ControlMessage.RouteMutationResultMessage(decodeRouteMutationResult(reader))
        else -> throw ControlProtocolException("Unsupported control message type: $type")
    }

    /**
     * The known revision comes first for both targets. It is followed by a tag: 1 for a provider
     * page, or 2 for a choice page. A choice page adds the provider and control ids before its
     * page index.
     */
    private fun encodeCatalogRequest(writer: Writer, request: ProviderCatalogRequest) {
        writer.optionalRevision(request.knownRevision)
        when (val target = request.target) {
            is CatalogRequestTarget.ProviderPage -> {
                writer.u8(1)
                writer.u16(target.pageIndex)
            }
            is CatalogRequestTarget.ChoicePage -> {
                writer.u8(2)
                writer.id(target.providerId)
                writer.id(target.controlId)
                writer.u16(target.pageIndex)
            }
        }
    }

    /**
     * Page indices are read through requestedPage, although encodeCatalogRequest writes them with
     * u16. Any target tag other than 1 or 2 ends decoding with an exception.
     */
    private fun decodeCatalogRequest(reader: Reader): ProviderCatalogRequest {
        val knownRevision = reader.optionalRevision()
        val target = when (val targetType = reader.u8()) {
            1 -> CatalogRequestTarget.ProviderPage(reader.requestedPage())
            2 -> CatalogRequestTarget.ChoicePage(
                providerId = reader.id(),
                controlId = reader.id(),
                pageIndex = reader.requestedPage(),
            )
            else -> throw ControlProtocolException("Unsupported catalog request target: $targetType")
        }
        return ProviderCatalogRequest(knownRevision, target)
    }

    /**
     * The revision comes before the content tag for both page kinds. Each list's count is written
     * before its items so the decoder can build the list up front. The counts are written without
     * a maximum, because validateMessage has already bounded these lists by the time encode
     * reaches this point.
     */
    private fun encodeCatalogPage(writer: Writer, page: ProviderCatalogPage) {
        writer.u64(page.revision.value)
        when (val content = page.content) {
            is CatalogPageContent.Providers -> {
                writer.u8(1)
                writer.page(content.page.page)
                writer.count(content.page.providers.size, "catalog providers")
                content.page.providers.forEach { encodeProvider(writer, it) }
            }
            is CatalogPageContent.Choices -> {
                writer.u8(2)
                writer.id(content.page.providerId)
                writer.id(content.page.controlId)
                writer.page(content.page.page)
                writer.count(content.page.groups.size, "choice groups")
                content.page.groups.forEach { encodeChoiceGroup(writer, it) }
            }
        }
    }

    /**
     * Each count is read together with its maximum, which is passed to reader.count before
     * List(count) decodes that many items.
     */
    private fun decodeCatalogPage(reader: Reader): ProviderCatalogPage {
        val revision = reader.revision()
        val content = when (val pageType = reader.u8()) {
            1 -> {
                val page = reader.page()
                val count = reader.count(MAX_PROVIDERS_PER_PAGE, "catalog providers")
                CatalogPageContent.Providers(
                    ProviderDescriptorPage(
                        page = page,
                        providers = List(count) { decodeProvider(reader) },
                    ),
                )
            }
            2 -> {
                val providerId = reader.id()
                val controlId = reader.id()
                val page = reader.page()
                // Choice pages use nonemptyCount because validateChoicePage requires at least one
                // group. Provider pages allow zero providers.
                val count = reader.nonemptyCount(MAX_GROUPS_PER_CHOICE_PAGE, "choice groups")
                CatalogPageContent.Choices(
                    ChoiceDescriptorPage(
                        providerId = providerId,
                        controlId = controlId,
                        page = page,
                        groups = List(count) { decodeChoiceGroup(reader) },
                    ),
                )
            }
            else -> throw ControlProtocolException("Unsupported catalog page type: $pageType")
        }
        return ProviderCatalogPage(revision, content)
    }

    /**
     * Each control is written as a tag followed by its fields. SingleChoice is the only kind
     * handled and uses tag 1, followed by id, label and optional description.
     */
    private fun encodeProvider(writer: Writer, provider: ProviderDescriptor) {
        writer.id(provider.id)
        writer.label(provider.label)
        writer.optionalDescription(provider.description)
        writer.count(provider.controls.size, "provider controls")
        provider.controls.forEach { control ->
            when (control) {
                is ProviderControl.SingleChoice -> {
                    writer.u8(1)
                    writer.id(control.id)
                    writer.label(control.label)
                    writer.optionalDescription(control.description)
                }
            }
        }
    }

    private fun decodeProvider(reader: Reader): ProviderDescriptor {
        val id = reader.id()
        val label = reader.label()
        val description = reader.optionalDescription()
        val controlCount = reader.count(MAX_CONTROLS_PER_PROVIDER, "provider controls")
        val controls = List(controlCount) {
            // An unknown control tag throws, which fails the whole page rather than skipping one
            // control.
            when (val type = reader.u8()) {
                1 -> ProviderControl.SingleChoice(reader.id(), reader.label(), reader.optionalDescription())
                else -> throw ControlProtocolException("Unsupported provider control type: $type")
            }
        }
        return ProviderDescriptor(id, label, description, controls)
    }

    /**
     * A group starts with a kind tag: 0 for Ungrouped, or 1 for Named followed by its id and
     * label. Its counted choices follow. Each choice is a tag, then the descriptor's id, label and
     * optional description.
     */
    private fun encodeChoiceGroup(writer: Writer, group: ChoiceGroup) {
        when (val kind = group.kind) {
            is ChoiceGroupKind.Ungrouped -> writer.u8(0)
            is ChoiceGroupKind.Named -> {
                writer.u8(1)
                writer.id(kind.id)
                writer.label(kind.label)
            }
        }
        writer.count(group.choices.size, "group choices")
        group.choices.forEach { choice ->
            val descriptor = choice.descriptor
            // Any Choice that is not Standard is written as tag 2, which decodes as Automatic.
            writer.u8(if (choice is Choice.Standard) 1 else 2)
            writer.id(descriptor.id)
            writer.label(descriptor.label)
            writer.optionalDescription(descriptor.description)
        }
    }

    private fun decodeChoiceGroup(reader: Reader): ChoiceGroup {
        val kind = when (val kindType = reader.u8()) {
            0 -> ChoiceGroupKind.Ungrouped
            1 -> ChoiceGroupKind.Named(reader.id(), reader.label())
            else -> throw ControlProtocolException("Unsupported choice group type: $kindType")
        }
        // Each group needs at least one choice and at most MAX_CHOICES_PER_PAGE. The page-wide
        // total is checked only by validateChoicePage, before encoding.
        val count = reader.nonemptyCount(MAX_CHOICES_PER_PAGE, "group choices")
        val choices = List(count) {
            // The type tag is read first but checked only after the descriptor, so a bad tag still
            // consumes the descriptor fields before throwing.
            val type = reader.u8()
            val descriptor = ChoiceDescriptor(reader.id(), reader.label(), reader.optionalDescription())
            when (type) {
                1 -> Choice.Standard(descriptor)
                2 -> Choice.Automatic(descriptor)
                else -> throw ControlProtocolException("Unsupported choice type: $type")
            }
        }
        return ChoiceGroup(kind, choices)
    }

    /**
     * A selection is the provider id, a count, then control-id and choice-id pairs in list order.
     */
    private fun encodeSelection(writer: Writer, selection: WireSelection) {
        writer.id(selection.providerId)
        writer.count(selection.choices.size, "selected choices")
        selection.choices.forEach { choice ->
            writer.id(choice.controlId)
            writer.id(choice.choiceId)
        }
    }

    /**
     * Each pair is read control id first, matching encodeSelection.
     */
    private fun decodeSelection(reader: Reader): WireSelection {
        val providerId = reader.id()
        val count = reader.count(MAX_SELECTION_CHOICES, "selected choices")
        val choices = List(count) { SelectedChoice(reader.id(), reader.id()) }
        return WireSelection(providerId, choices)
    }

    /**
     * Field order is: revision, requested selection, optional applied selection, four state
     * values, observation time, DNS probe, HTTPS probe, recent flow, optional public identity,
     * optional reason, then the counted fields. decodeStatus reads the same sequence.
     */
    private fun encodeStatus(writer: Writer, status: EgressStatus) {
        writer.u64(status.catalogRevision.value)
        encodeSelection(writer, status.requested)
        writer.optionalSelection(status.applied)
        writer.u8(status.state.lifecycle.wireValue)
        writer.u8(status.state.health.wireValue)
        writer.boolean(status.state.routingPolicyInstalled)
        writer.boolean(status.state.forwardingClosed)
        writer.u64(status.observations.observedAt.value)
        encodeProbeObservation(writer, status.observations.dnsProbe)
        encodeProbeObservation(writer, status.observations.httpsProbe)
        encodeFlowObservation(writer, status.observations.recentFlow)
        writer.optionalStatusValue(status.observations.publicEgressIdentity)
        writer.optionalDescription(status.reason)
        writer.count(status.fields.size, "status fields")
        status.fields.forEach { field ->
            writer.id(field.id)
            writer.label(field.label)
            writer.statusValue(field.value)
        }
    }

    /**
     * EgressState and EgressObservations are built with arguments in wire order. Because arguments
     * are evaluated left to right, reordering them would change which field each value is read
     * from.
     */
    private fun decodeStatus(reader: Reader): EgressStatus {
        val catalogRevision = reader.revision()
        val requested = decodeSelection(reader)
        val applied = reader.optionalSelection()
        val state = EgressState(
            lifecycle = decodeLifecycle(reader.u8()),
            health = decodeHealth(reader.u8()),
            routingPolicyInstalled = reader.boolean(),
            forwardingClosed = reader.boolean(),
        )
        val observations = EgressObservations(
            observedAt = reader.unixMillis(),
            dnsProbe = decodeProbeObservation(reader),
            httpsProbe = decodeProbeObservation(reader),
            recentFlow = decodeFlowObservation(reader),
            publicEgressIdentity = reader.optionalStatusValue(),
        )
        val reason = reader.optionalDescription()
        val fieldCount = reader.count(MAX_STATUS_FIELDS, "status fields")
        val fields = List(fieldCount) {
            StatusField(reader.id(), reader.label(), reader.statusValue())
        }
        return EgressStatus(catalogRevision, requested, applied, state, observations, reason, fields)
    }

    /**
     * A probe is written as its outcome's wire value followed by an optional last-success time.
     */
    private fun encodeProbeObservation(writer: Writer, observation: ProbeObservation) {
        writer.u8(observation.outcome.wireValue)
        writer.optionalUnixMillis(observation.lastSuccessAt)
    }

    private fun decodeProbeObservation(reader: Reader): ProbeObservation =
        ProbeObservation(
            outcome = decodeObservationOutcome(reader.u8()),
            lastSuccessAt = reader.optionalUnixMillis(),
        )

    private fun encodeFlowObservation(writer: Writer, observation: RecentFlowObservation) {
        writer.u8(observation.outcome.wireValue)
        writer.optionalLatency(observation.latency)
        writer.optionalLoss(observation.loss)
    }

    private fun decodeFlowObservation(reader: Reader): RecentFlowObservation =
        RecentFlowObservation(
            outcome = decodeObservationOutcome(reader.u8()),
            latency = reader.optionalLatency(),
            loss = reader.optionalLoss(),
        )

    /**
     * Like the other enum decoders, this scans the entries for a matching wireValue and throws if
     * none matches. If two entries shared a wireValue, the first one declared would always win.
     */
    private fun decodeLifecycle(value: Int): EgressLifecycle = EgressLifecycle.entries.firstOrNull {
        it.wireValue == value
    } ?: throw ControlProtocolException("Unsupported egress lifecycle: $value")

    private fun decodeHealth(value: Int): EgressHealth = EgressHealth.entries.firstOrNull {
        it.wireValue == value
    } ?: throw ControlProtocolException("Unsupported egress health: $value")

    private fun decodeObservationOutcome(value: Int): ObservationOutcome =
        ObservationOutcome.entries.firstOrNull {
            it.wireValue == value
        } ?: throw ControlProtocolException("Unsupported observation outcome: $value")

    private fun decodeCommandOutcome(value: Int): CommandOutcome = CommandOutcome.entries.firstOrNull {
        it.wireValue == value
    } ?: throw ControlProtocolException("Unsupported command outcome: $value")

    /**
     * The page starts with the requested revision, optional applied revision, application status
     * and optional status message. The page number and default provider id follow. Targets come
     * next, then rules, each list preceded by its own count.
     */
    private fun encodeRoutePolicyPage(writer: Writer, page: RoutePolicyPage) {
        writer.u64(page.requestedRevision.value)
        writer.optionalRouteRevision(page.appliedRevision)
        writer.u8(page.applicationStatus.wireValue)
        writer.optionalRouteStatus(page.statusMessage)
        writer.page(page.page)
        writer.id(page.defaultProviderId)
        writer.count(page.targets.size, "route targets")
        page.targets.forEach { target ->
            writer.id(target.providerId)
            writer.routeLabel(target.label)
            writer.boolean(target.actionable)
        }
        writer.count(page.rules.size, "route rules on page")
        page.rules.forEach { rule -> encodeRouteRule(writer, rule) }
    }

    /**
     * Targets and rules are bounded on decode by MAX_ROUTE_TARGETS and MAX_ROUTE_RULES_PER_PAGE.
     * validateMessage applies no content checks to route messages.
     */
    private fun decodeRoutePolicyPage(reader: Reader): RoutePolicyPage {
        val requestedRevision = reader.routeRevision()
        val appliedRevision = reader.optionalRouteRevision()
        val applicationStatus = decodeRouteApplicationStatus(reader.u8())
        val statusMessage = reader.optionalRouteStatus()
        val page = reader.page()
        val defaultProviderId = reader.id()
        val targetCount = reader.count(MAX_ROUTE_TARGETS, "route targets")
        val targets = List(targetCount) {
            RouteTargetDescriptor(reader.id(), reader.routeLabel(), reader.boolean())
        }
        val ruleCount = reader.count(MAX_ROUTE_RULES_PER_PAGE, "route rules on page")
        val rules = List(ruleCount) { decodeRouteRule(reader) }
        return RoutePolicyPage(
            requestedRevision = requestedRevision,
            appliedRevision = appliedRevision,
            applicationStatus = applicationStatus,
            statusMessage = statusMessage,
            page = page,
            defaultProviderId = defaultProviderId,
            targets = targets,
            rules = rules,
        )
    }

    /**
     * decodeRouteMutation reads each id back with reader.fixed(ROUTE_ID_BYTES), so the ids written
     * here need that length for later fields to line up. Put (tag 1) carries a full rule; Delete
     * (tag 2) carries only the rule id.
     */
    private fun encodeRouteMutation(writer: Writer, mutation: RouteRuleMutation) {
        writer.fixed(mutation.mutationId.bytes())
        writer.u64(mutation.baseRevision.value)
        when (val operation = mutation.operation) {
            is RouteRuleOperation.Put -> {
                writer.u8(1)
                encodeRouteRule(writer, operation.rule)
            }
            is RouteRuleOperation.Delete -> {
                writer.u8(2)
                writer.fixed(operation.ruleId.bytes())
            }
        }
    }

    /**
     * The operation tag is read after the mutation id and base revision. Any tag other than 1 or 2
     * throws.
     */
    private fun decodeRouteMutation(reader: Reader): RouteRuleMutation {
        val mutationId = RouteMutationId(reader.fixed(ROUTE_ID_BYTES))
        val baseRevision = reader.routeRevision()
        val operation = when (val type = reader.u8()) {
            1 -> RouteRuleOperation.Put(decodeRouteRule(reader))
            2 -> RouteRuleOperation.Delete(RouteRuleId(reader.fixed(ROUTE_ID_BYTES)))
            else -> throw ControlProtocolException("Unsupported route mutation: $type")
        }
        return RouteRuleMutation(mutationId, baseRevision, operation)
    }

    private fun encodeRouteMutationResult(writer: Writer, result: RouteMutationResult) {
        writer.fixed(result.mutationId.bytes())
        writer.u64(result.requestedRevision.value)
        writer.optionalRouteRevision(result.appliedRevision)
        writer.u8(result.outcome.wireValue)
        writer.optionalRouteStatus(result.message)
    }

    private fun decodeRouteMutationResult(reader: Reader): RouteMutationResult =
        RouteMutationResult(
            mutationId = RouteMutationId(reader.fixed(ROUTE_ID_BYTES)),
            requestedRevision = reader.routeRevision(),
            appliedRevision = reader.optionalRouteRevision(),
            outcome = decodeRouteMutationOutcome(reader.u8()),
            message = reader.optionalRouteStatus(),
        )

    /**
     * The destination is written as its network bytes, then its prefix length. decodeRouteRule
     * reads exactly four network bytes into an Ipv4Cidr, so the rule layout holds IPv4
     * destinations only.
     */
    private fun encodeRouteRule(writer: Writer, rule: RouteRule) {
        writer.fixed(rule.id.bytes())
        writer.routeLabel(rule.label)
        writer.fixed(rule.destination.networkBytes())
        writer.u8(rule.destination.prefixLength)
        writer.id(rule.targetProviderId)
        writer.boolean(rule.enabled)
    }

    private fun decodeRouteRule(reader: Reader): RouteRule =
        RouteRule(
            id = RouteRuleId(reader.fixed(ROUTE_ID_BYTES)),
            label = reader.routeLabel(),
            destination = Ipv4Cidr(reader.fixed(4), reader.u8()),
            targetProviderId = reader.id(),
            enabled = reader.boolean(),
        )

    /**
     * Same lookup as the other enum decoders: an unknown status value throws.
     */
    private fun decodeRouteApplicationStatus(value: Int): RouteApplicationStatus =
        RouteApplicationStatus.entries.firstOrNull { it.wireValue == value }
            ?: throw ControlProtocolException("Unsupported route application status: $value")

    private fun decodeRouteMutationOutcome(value: Int): RouteMutationOutcome =
        RouteMutationOutcome.entries.firstOrNull { it.wireValue == value }
            ?: throw ControlProtocolException("Unsupported route mutation outcome: $value")
}

/**
 * Written as the first header value of every payload; decodePayload rejects any other value.
 */
const val CONTROL_VERSION: Int = 1

/**
 * Upper bound on providers per catalog page. validateMessage enforces it on encode, and
 * decodeCatalogPage on decode.
 */
const val MAX_PROVIDERS_PER_PAGE: Int = 8

/**
 * Choice pages apply this limit twice: to each group and to the total across all groups. Two
 * groups of 20 choices each pass the per-group check, but their total of 40 fails.
 */
const val MAX_CHOICES_PER_PAGE: Int = 32

/**
 * Upper bound on groups per choice page; at least one group is also required.
 */
const val MAX_GROUPS_PER_CHOICE_PAGE: Int = 8

/**
 * Upper bound on control-choice pairs in one selection. validateSelection checks it, and
 * decodeSelection passes it to the reader.
 */
const val MAX_SELECTION_CHOICES: Int = 8

const val MAX_STATUS_FIELDS: Int = 8

const val MAX_CONTROLS_PER_PROVIDER: Int = 8

/**
 * Requested page indices must lie in 0 until this value, so 0 through 255 pass
 * validateRequestedPage.
 */
const val MAX_CATALOG_PAGES: Int = 256

/**
 * Compared with the whole payload size, header included, in decodePayload.
 */
const val MAX_CONTROL_PAYLOAD_SIZE: Int = 1152

/**
 * When a limit is passed to validateText, it counts UTF-8 bytes. A two-byte character such as é
 * uses two of them.
 */
const val MAX_DESCRIPTION_BYTES: Int = 256

/**
 * validateIdentifier compares this with the string length, which equals the byte count because
 * only ASCII identifiers pass.
 */
const val MAX_IDENTIFIER_BYTES: Int = 64

const val MAX_LABEL_BYTES: Int = 96

const val MAX_STATUS_VALUE_BYTES: Int = 192

/**
 * Messages that map to Unit get no content checks here. The other messages are checked for list
 * sizes, duplicate ids and cross-field rules before encode writes them.
 */
internal fun validateMessage(message: ControlMessage) = when (message) {
    is ControlMessage.CatalogRequest -> Unit
    is ControlMessage.CatalogPage -> when (val content = message.page.content) {
        is CatalogPageContent.Providers -> {
            // Provider ids must be unique within the page. Each provider's controls are then
            // checked.
            boundedSize(content.page.providers.size, MAX_PROVIDERS_PER_PAGE, "catalog providers")
            uniqueIds(content.page.providers.map { it.id }, "catalog providers")
            content.page.providers.forEach(::validateProvider)
        }
        is CatalogPageContent.Choices -> validateChoicePage(content.page)
    }
    ControlMessage.StatusRequest -> Unit
    is ControlMessage.Status -> validateStatus(message.status)
    is ControlMessage.ApplySelection -> validateSelection(message.request.selection)
    is ControlMessage.Result -> Unit
    is ControlMessage.RoutePolicyRequestMessage,
    is ControlMessage.RoutePolicyPageMessage,
    is ControlMessage.MutateRouteRule,
    is ControlMessage.RouteMutationResultMessage,
    -> Unit
}

/**
 * A provider may have zero controls. Only the count limit and unique control ids are enforced.
 */
internal fun validateProvider(provider: ProviderDescriptor) {
    boundedSize(provider.controls.size, MAX_CONTROLS_PER_PROVIDER, "provider controls")
    uniqueIds(provider.controls.map { it.id }, "provider controls")
}

internal fun validateChoicePage(page: ChoiceDescriptorPage) {
    nonemptyBoundedSize(page.groups.size, MAX_GROUPS_PER_CHOICE_PAGE, "choice groups")
    val ungroupedCount = page.groups.count { it.kind == ChoiceGroupKind.Ungrouped }
    // Ungrouped choices must stand alone. [Ungrouped] passes and [Named, Named] passes.
    // [Ungrouped, Named] has ungroupedCount 1 with size 2 and throws, and so do two Ungrouped
    // groups.
    if (ungroupedCount != 0 && (ungroupedCount != 1 || page.groups.size != 1)) {
        throw ControlProtocolException("Ungrouped choices must be the only group on a page")
    }
    // Only Named groups have ids, so Ungrouped groups are left out of the uniqueness check.
    uniqueIds(page.groups.mapNotNull { (it.kind as? ChoiceGroupKind.Named)?.id }, "choice groups")
    val pageChoices = buildList<Choice> {
        page.groups.forEach { group ->
            nonemptyBoundedSize(group.choices.size, MAX_CHOICES_PER_PAGE, "group choices")
            uniqueIds(group.choices.map { it.descriptor.id }, "group choices")
            addAll(group.choices)
        }
    }
    // After the per-group checks, the page total must also be nonempty and within
    // MAX_CHOICES_PER_PAGE. Choice ids must be unique across the whole page, not only within one
    // group.
    nonemptyBoundedSize(pageChoices.size, MAX_CHOICES_PER_PAGE, "page choices")
    uniqueIds(pageChoices.map { it.descriptor.id }, "page choices")
    // At most one Automatic choice is allowed across all groups of the page; none is also allowed.
    if (pageChoices.count { it is Choice.Automatic } > 1) {
        throw ControlProtocolException("Choice page has more than one automatic choice")
    }
}

/**
 * Uniqueness is by control id only, so a selection holds at most one choice per control. Two pairs
 * with the same control id and different choice ids are rejected.
 */
internal fun validateSelection(selection: WireSelection) {
    boundedSize(selection.choices.size, MAX_SELECTION_CHOICES, "selected choices")
    uniqueIds(selection.choices.map { it.controlId }, "selected controls")
}

/**
 * Both selections, the field list and the observation times are checked. There is also a rule
 * linking routing state to the applied selection.
 */
internal fun validateStatus(status: EgressStatus) {
    validateSelection(status.requested)
    status.applied?.let(::validateSelection)
    boundedSize(status.fields.size, MAX_STATUS_FIELDS, "status fields")
    uniqueIds(status.fields.map { it.id }, "status fields")
    // When a routing policy is installed and forwarding is still open, an applied selection must
    // exist. If forwarding is closed or no policy is installed, applied may be null.
    if (status.state.routingPolicyInstalled && !status.state.forwardingClosed && status.applied == null) {
        throw ControlProtocolException("An open routing policy requires an applied selection")
    }
    validateObservations(status.observations)
}

/**
 * Only the DNS and HTTPS probes have a last-success time checked here. The recent flow observation
 * is not compared with observedAt.
 */
internal fun validateObservations(observations: EgressObservations) {
    validateProbeObservation(observations.observedAt, observations.dnsProbe, "DNS probe")
    validateProbeObservation(observations.observedAt, observations.httpsProbe, "HTTPS probe")
}

// A probe cannot have succeeded later than the moment the status was observed.
private fun validateProbeObservation(observedAt: UnixMillis, probe: ProbeObservation, field: String) {
    // A probe with no last-success time passes. A time equal to observedAt also passes; only a
    // strictly later time throws.
    val lastSuccessAt = probe.lastSuccessAt ?: return
    if (lastSuccessAt.value > observedAt.value) {
        throw ControlProtocolException("$field last success is after the status observation")
    }
}

// Identifiers are non-empty ASCII, start with a lowercase letter and contain only [a-z0-9.-_].
internal fun validateIdentifier(value: String) {
    // toByteArray replaces non-ASCII characters instead of rejecting them, so the per-byte
    // character check below is what refuses them.
    val bytes = value.toByteArray(StandardCharsets.US_ASCII)
    // Checks run in order: empty, too long, first byte not a lowercase letter, any byte outside
    // the allowed set. "a1.b" passes, while "1ab" and "A" fail on the first character.
    // Short-circuiting means first() is never called on an empty string.
    if (value.isEmpty() || value.length > MAX_IDENTIFIER_BYTES || bytes.size != value.length ||
        bytes.first().toInt().toChar() !in 'a'..'z' ||
        !bytes.all { byte ->
            val c = byte.toInt().toChar()
            c in 'a'..'z' || c in '0'..'9' || ".-_".contains(c)
        }
    ) {
        throw ControlProtocolException("Invalid wire identifier")
    }
}

/**
 * Size is measured in UTF-8 bytes, not characters. Bytes below 32 and DEL (127) are refused. Every
 * byte of a multi-byte UTF-8 character is at least 128, so such characters pass the control check.
 * For example, "a\tb" fails on the tab, whose value is 9.
 */
internal fun validateText(value: String, maximum: Int, field: String) {
    val bytes = strictUtf8(value)
    if (bytes.isEmpty() || bytes.size > maximum ||
        bytes.any { byte ->
            val unsigned = byte.toInt() and 0xff
            unsigned < 32 || unsigned == 127
        }
    ) {
        throw ControlProtocolException("Invalid $field")
    }
}

/**
 * With REPORT set, an unpaired surrogate makes the encoder fail instead of being replaced. Any
 * encoder failure becomes a ControlProtocolException.
 */
internal fun strictUtf8(value: String): ByteArray {
    val encoder = StandardCharsets.UTF_8.newEncoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
    return try {
        // Only the remaining() bytes are copied out, because the buffer returned by encode can
        // have more capacity than encoded content.
        val buffer: ByteBuffer = encoder.encode(CharBuffer.wrap(value))
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        bytes
    } catch (e: Exception) {
        throw ControlProtocolException("Invalid UTF-8 text")
    }
}

/**
 * Zero and negative values both fail; the smallest accepted value is 1.
 */
internal fun validPositive(value: Long, field: String) {
    if (value <= 0L) {
        throw ControlProtocolException("Invalid positive signed-64-bit $field")
    }
}

/**
 * MAX_CATALOG_PAGES is exclusive: 255 passes, while 256 and -1 throw.
 */
internal fun validateRequestedPage(pageIndex: Int) {
    if (pageIndex < 0 || pageIndex >= MAX_CATALOG_PAGES) {
        throw ControlProtocolException("Requested page is outside the supported range: $pageIndex")
    }
}

/**
 * This checks only an upper bound, so zero items pass. A size equal to the maximum also passes: 8
 * providers against a limit of 8 is accepted, and 9 throws.
 */
internal fun boundedSize(actual: Int, maximum: Int, field: String) {
    if (actual > maximum) {
        throw ControlProtocolException("$field contains $actual items; maximum is $maximum")
    }
}

/**
 * Emptiness is checked first, so an empty list reports "must not be empty" rather than a size
 * error.
 */
internal fun nonemptyBoundedSize(actual: Int, maximum: Int, field: String) {
    if (actual == 0) {
        throw ControlProtocolException("$field must not be empty")
    }
    boundedSize(actual, maximum, field)
}

/**
 * Stops at the first duplicate; an empty input passes. Equality comes from WireId's equals and
 * hashCode.
 */
internal fun uniqueIds(ids: Iterable<WireId>, field: String) {
    val seen = LinkedHashSet<WireId>()
    ids.forEach { id ->
        if (!seen.add(id)) {
            throw ControlProtocolException("Duplicate identifier in $field")
        }
    }
}
