// Stand-in for the GalsaNix relay: a loopback UDP server built on dev.galsanix.core with the same
// pre-shared key. It answers HELLO with HELLO_ACK (a new session id) and PROBE with PROBE_ACK,
// echoes what the tunnel carries (ICMP echo request -> reply, UDP echoed back) as DATA, and answers
// control requests from its own state: the catalog file, the applied selection, what it has
// measured, and a route policy held in memory that PUT and DELETE really change.
package dev.galsanix.stubs.relay

import dev.galsanix.core.ApplySelectionRequest
import dev.galsanix.core.BondProtocol
import dev.galsanix.core.BondProtocol.Direction
import dev.galsanix.core.BondProtocol.MessageType
import dev.galsanix.core.CatalogPageContent
import dev.galsanix.core.CatalogRequestTarget
import dev.galsanix.core.CatalogRevision
import dev.galsanix.core.Choice
import dev.galsanix.core.ChoiceDescriptor
import dev.galsanix.core.ChoiceDescriptorPage
import dev.galsanix.core.ChoiceGroup
import dev.galsanix.core.ChoiceGroupKind
import dev.galsanix.core.CommandOutcome
import dev.galsanix.core.CommandResult
import dev.galsanix.core.ControlEnvelope
import dev.galsanix.core.ControlMessage
import dev.galsanix.core.ControlProtocol
import dev.galsanix.core.EgressHealth
import dev.galsanix.core.EgressLifecycle
import dev.galsanix.core.EgressObservations
import dev.galsanix.core.EgressState
import dev.galsanix.core.EgressStatus
import dev.galsanix.core.Hex
import dev.galsanix.core.Ipv4Cidr
import dev.galsanix.core.Ipv4Packet
import dev.galsanix.core.LatencyMillis
import dev.galsanix.core.ObservationOutcome
import dev.galsanix.core.PageInfo
import dev.galsanix.core.PathObservation
import dev.galsanix.core.ProbeObservation
import dev.galsanix.core.ProviderCatalogPage
import dev.galsanix.core.ProviderCatalogRequest
import dev.galsanix.core.ProviderControl
import dev.galsanix.core.ProviderDescriptor
import dev.galsanix.core.ProviderDescriptorPage
import dev.galsanix.core.RecentFlowObservation
import dev.galsanix.core.RouteApplicationStatus
import dev.galsanix.core.RouteMutationOutcome
import dev.galsanix.core.RouteMutationResult
import dev.galsanix.core.RoutePolicyPage
import dev.galsanix.core.RoutePolicyRevision
import dev.galsanix.core.RouteRule
import dev.galsanix.core.RouteRuleLabel
import dev.galsanix.core.RouteRuleMutation
import dev.galsanix.core.RouteRuleOperation
import dev.galsanix.core.RouteStatusMessage
import dev.galsanix.core.RouteTargetDescriptor
import dev.galsanix.core.SelectedChoice
import dev.galsanix.core.SequenceWindow
import dev.galsanix.core.StatusField
import dev.galsanix.core.UnixMillis
import dev.galsanix.core.WireDescription
import dev.galsanix.core.WireId
import dev.galsanix.core.WireLabel
import dev.galsanix.core.WireSelection
import dev.galsanix.core.WireStatusValue
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.security.SecureRandom

class Relay(key: ByteArray, port: Int, catalogFile: File) : AutoCloseable {
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), port)).apply { soTimeout = 200 }
    private val wire = BondProtocol.WireCodec(key)
    private val catalog = RelayCatalog.read(catalogFile)
    private val revision = CatalogRevision(catalog.revision)
    private val random = SecureRandom()
    private val sessions = HashMap<Long, Session>()
    private val proposals = HashMap<Long, Long>()
    private val thread = Thread(::serve, "galsanix-relay")
    private val ownAddress = Ipv4Cidr(socket.localAddress.address, 32)

    @Volatile private var closed = false
    private var requested: WireSelection? = defaultSelection()
    private var applied: WireSelection? = requested
    private var answered = 0L
    private var lastAnsweredMillis = 0L
    private var routeRevision = 1L
    /** Keyed by lower-case hex id, which sorts in the unsigned byte order the protocol requires. */
    private val rules = sortedMapOf<String, RouteRule>()

    val port: Int get() = socket.localPort

    /** The selection the relay forwards through now. */
    @get:Synchronized
    val appliedSelection: WireSelection? get() = applied

    fun start() = apply { thread.start() }

    override fun close() {
        closed = true
        socket.close()
        thread.join(1_000)
    }

    private class Path(val address: SocketAddress, var heardAtMillis: Long)

    private inner class Session(val id: Long) {
        val codec = wire.session(id)
        val replay = SequenceWindow()
        var sequence = 1L
        var packetId = 0L
        val paths = HashMap<Int, Path>()
        val observations = HashMap<Int, PathObservation>()
        val responses = LinkedHashMap<Long, ControlEnvelope>()
        private var ack: ByteArray? = null

        fun helloAck(proposal: Long) = ack ?: codec.seal(MessageType.HELLO_ACK, 1, proposal, 0, ByteArray(0), Direction.SERVER_TO_CLIENT)
            .also { ack = it }

        fun send(type: MessageType, value: Long, payload: ByteArray, to: SocketAddress) {
            val datagram = codec.seal(type, ++sequence, value, 0, payload, Direction.SERVER_TO_CLIENT)
            socket.send(DatagramPacket(datagram, datagram.size, to))
        }

        /** Remembers where the path named by a one-byte payload was last heard from. */
        fun heard(payload: ByteArray, from: SocketAddress) {
            if (payload.size == 1) paths[payload[0].toInt()] = Path(from, System.currentTimeMillis())
        }
    }

    private fun serve() {
        val buffer = ByteArray(2_048)
        while (!closed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (_: SocketTimeoutException) {
                continue
            } catch (error: Exception) {
                if (closed) return else continue
            }
            runCatching { synchronized(this) { handle(buffer.copyOf(packet.length), packet.socketAddress) } }
        }
    }

    private fun handle(datagram: ByteArray, from: SocketAddress) {
        val header = BondProtocol.Header.decode(datagram)
        val session = sessions[header.sessionId]
        if (session == null) {
            if (header.type == MessageType.HELLO) handshake(datagram, from)
            return
        }
        val frame = session.codec.open(datagram, Direction.CLIENT_TO_SERVER)
        if (!session.replay.accept(frame.header.sequence)) return
        when (frame.header.type) {
            MessageType.HELLO -> session.heard(frame.payload, from)
            MessageType.PROBE -> {
                session.heard(frame.payload, from)
                session.send(MessageType.PROBE_ACK, frame.header.value, frame.payload, from)
            }
            MessageType.PATH_OBSERVATION -> {
                val observation = PathObservation.decode(frame.payload)
                session.observations[observation.path.wireValue] = observation
            }
            MessageType.DATA -> echo(frame.payload)?.let { reply ->
                answered++
                lastAnsweredMillis = System.currentTimeMillis()
                session.send(MessageType.DATA, ++session.packetId, reply, from)
            }
            MessageType.CONTROL -> {
                val request = ControlProtocol.decodeFrame(frame, Direction.CLIENT_TO_SERVER)
                // A retransmitted request gets the answer it had, so a route change is made once.
                val response = session.responses.getOrPut(request.requestId.value) {
                    ControlEnvelope(request.requestId, answer(request.message, session))
                }
                while (session.responses.size > 64) session.responses.remove(session.responses.keys.first())
                val record = ControlProtocol.encode(response)
                val sealed = record.seal(session.codec, ++session.sequence)
                socket.send(DatagramPacket(sealed, sealed.size, from))
            }
            MessageType.HELLO_ACK, MessageType.PROBE_ACK -> Unit
        }
    }

    private fun handshake(datagram: ByteArray, from: SocketAddress) {
        val hello = wire.open(datagram, Direction.CLIENT_TO_SERVER)
        val proposal = hello.header.sessionId
        val id = proposals.getOrPut(proposal) {
            generateSequence { random.nextLong() and Long.MAX_VALUE }.first { it > 0 && it != proposal && it !in sessions }
        }
        // Every path of the proposal gets the same HELLO_ACK: sequence 1 is sealed once.
        val ack = sessions.getOrPut(id) { Session(id) }.helloAck(proposal)
        socket.send(DatagramPacket(ack, ack.size, from))
    }

    /** The answer to an ICMP echo request or a UDP datagram, addressed back to its sender. */
    private fun echo(packet: ByteArray): ByteArray? {
        if (!Ipv4Packet.isValid(packet)) return null
        val header = (packet[0].toInt() and 0x0f) * 4
        val reply = packet.copyOf()
        for (index in 0 until 4) {
            reply[12 + index] = packet[16 + index]
            reply[16 + index] = packet[12 + index]
        }
        reply[8] = 64
        when (packet[9].toInt()) {
            1 -> {
                if (packet.size < header + 8 || packet[header].toInt() != 8) return null
                reply[header] = 0
                checksum(reply, header, reply.size, header + 2)
            }
            17 -> {
                if (packet.size < header + 8) return null
                for (index in 0 until 2) {
                    reply[header + index] = packet[header + 2 + index]
                    reply[header + 2 + index] = packet[header + index]
                }
                reply[header + 6] = 0
                reply[header + 7] = 0
            }
            else -> return null
        }
        checksum(reply, 0, header, 10)
        return reply
    }

    /** Writes the Internet checksum of bytes [from, to) at [at]. */
    private fun checksum(bytes: ByteArray, from: Int, to: Int, at: Int) {
        bytes[at] = 0
        bytes[at + 1] = 0
        var sum = 0L
        for (index in from until to step 2) {
            val high = bytes[index].toInt() and 0xff
            val low = if (index + 1 < to) bytes[index + 1].toInt() and 0xff else 0
            sum += (high shl 8) or low
        }
        while (sum shr 16 != 0L) sum = (sum and 0xffff) + (sum shr 16)
        val value = sum.inv().toInt()
        bytes[at] = (value shr 8).toByte()
        bytes[at + 1] = value.toByte()
    }

    private fun answer(message: ControlMessage, session: Session): ControlMessage = when (message) {
        is ControlMessage.CatalogRequest -> catalogPage(message.request)
        ControlMessage.StatusRequest -> ControlMessage.Status(status(session))
        is ControlMessage.ApplySelection -> ControlMessage.Result(apply(message.request))
        is ControlMessage.RoutePolicyRequestMessage -> routePage(message.request.pageIndex)
        is ControlMessage.MutateRouteRule -> ControlMessage.RouteMutationResultMessage(mutate(message.mutation))
        else -> result(CommandOutcome.FAILED, "The relay does not take this message")
    }

    private fun result(outcome: CommandOutcome, message: String? = null) =
        ControlMessage.Result(CommandResult(revision, outcome, message?.let(::WireDescription)))

    private fun catalogPage(request: ProviderCatalogRequest): ControlMessage {
        if (request.knownRevision != null && request.knownRevision != revision) {
            return result(CommandOutcome.STALE_CATALOG, "The relay's provider catalog changed")
        }
        val content = when (val target = request.target) {
            is CatalogRequestTarget.ProviderPage -> {
                val pages = catalog.providers.chunked(PROVIDERS_PER_PAGE).ifEmpty { listOf(emptyList()) }
                val page = pages.getOrNull(target.pageIndex) ?: return result(CommandOutcome.FAILED, "No such provider page")
                CatalogPageContent.Providers(
                    ProviderDescriptorPage(
                        PageInfo(target.pageIndex, pages.size),
                        page.map { provider ->
                            ProviderDescriptor(
                                WireId(provider.id),
                                WireLabel(provider.label),
                                provider.description?.let(::WireDescription),
                                provider.controls.map { ProviderControl.SingleChoice(WireId(it.id), WireLabel(it.label)) },
                            )
                        },
                    ),
                )
            }
            is CatalogRequestTarget.ChoicePage -> {
                val control = catalog.provider(target.providerId.value)?.controls?.firstOrNull { it.id == target.controlId.value }
                    ?: return result(CommandOutcome.FAILED, "No such provider control")
                val pages = control.choices.chunked(CHOICES_PER_PAGE)
                val page = pages.getOrNull(target.pageIndex) ?: return result(CommandOutcome.FAILED, "No such choice page")
                CatalogPageContent.Choices(
                    ChoiceDescriptorPage(
                        target.providerId,
                        target.controlId,
                        PageInfo(target.pageIndex, pages.size),
                        groups(page),
                    ),
                )
            }
        }
        return ControlMessage.CatalogPage(ProviderCatalogPage(revision, content))
    }

    private fun groups(choices: List<RelayChoice>): List<ChoiceGroup> {
        val runs = mutableListOf<MutableList<RelayChoice>>()
        choices.forEach { choice ->
            val last = runs.lastOrNull()
            if (last != null && last.first().group == choice.group) last += choice else runs += mutableListOf(choice)
        }
        return runs.map { run ->
            ChoiceGroup(
                run.first().group?.let { (id, label) -> ChoiceGroupKind.Named(WireId(id), WireLabel(label)) } ?: ChoiceGroupKind.Ungrouped,
                run.map { choice ->
                    val descriptor = ChoiceDescriptor(WireId(choice.id), WireLabel(choice.label))
                    if (choice.automatic) Choice.Automatic(descriptor) else Choice.Standard(descriptor)
                },
            )
        }
    }

    private fun defaultSelection(): WireSelection? = catalog.providers.firstOrNull { !it.unavailable }?.let { provider ->
        WireSelection(
            WireId(provider.id),
            provider.controls.map { control ->
                val choice = control.choices.firstOrNull { it.automatic } ?: control.choices.first()
                SelectedChoice(WireId(control.id), WireId(choice.id))
            },
        )
    }

    private fun apply(request: ApplySelectionRequest): CommandResult {
        fun refuse(outcome: CommandOutcome, message: String) = CommandResult(revision, outcome, WireDescription(message))
        if (request.catalogRevision != revision) return refuse(CommandOutcome.STALE_CATALOG, "The relay's provider catalog changed")
        val selection = request.selection
        val provider = catalog.provider(selection.providerId.value)
            ?: return refuse(CommandOutcome.INVALID_SELECTION, "The relay has no such provider")
        if (provider.unavailable) return refuse(CommandOutcome.PROVIDER_UNAVAILABLE, "${provider.label} is unavailable on the relay")
        val chosen = selection.choices.associate { it.controlId.value to it.choiceId.value }
        val complete = chosen.size == provider.controls.size && provider.controls.all { control ->
            control.choices.any { it.id == chosen[control.id] }
        }
        if (!complete) return refuse(CommandOutcome.INVALID_SELECTION, "Choose one value for each of the provider's controls")
        requested = selection
        applied = selection
        return CommandResult(revision, CommandOutcome.APPLIED)
    }

    private fun status(session: Session): EgressStatus {
        val now = System.currentTimeMillis()
        val paths = session.paths.values.count { now - it.heardAtMillis < PATH_SILENCE_MILLIS }
        val rtts = session.observations.values.map { it.rttMicros / 1_000 }
        val flowing = now - lastAnsweredMillis < FLOW_WINDOW_MILLIS
        val current = applied
        return EgressStatus(
            catalogRevision = revision,
            requested = requested ?: WireSelection(WireId("none"), emptyList()),
            applied = current,
            state = EgressState(
                lifecycle = if (current == null) EgressLifecycle.DISCONNECTED else EgressLifecycle.CONNECTED,
                health = when {
                    current == null -> EgressHealth.UNKNOWN
                    rtts.any { it > SLOW_PATH_MILLIS } -> EgressHealth.DEGRADED
                    else -> EgressHealth.HEALTHY
                },
                routingPolicyInstalled = current != null,
                forwardingClosed = false,
            ),
            observations = EgressObservations(
                observedAt = UnixMillis(now),
                dnsProbe = ProbeObservation(ObservationOutcome.UNKNOWN, null),
                httpsProbe = ProbeObservation(ObservationOutcome.UNKNOWN, null),
                recentFlow = if (flowing) {
                    RecentFlowObservation(ObservationOutcome.SUCCEEDED, rtts.minOrNull()?.let(::LatencyMillis), null)
                } else {
                    RecentFlowObservation(ObservationOutcome.UNKNOWN, null, null)
                },
                publicEgressIdentity = null,
            ),
            fields = listOf(
                StatusField(WireId("paths"), WireLabel("Client paths"), WireStatusValue(paths.toString())),
                StatusField(WireId("answered"), WireLabel("Packets answered"), WireStatusValue(answered.toString())),
            ),
        )
    }

    private fun targets() = catalog.providers.take(MAX_TARGETS).map {
        RouteTargetDescriptor(WireId(it.id), RouteRuleLabel(it.label.take(48).trim()), actionable = !it.unavailable)
    }

    private fun routePage(index: Int): ControlMessage {
        val pages = rules.values.chunked(RULES_PER_PAGE).ifEmpty { listOf(emptyList()) }
        val page = pages.getOrNull(index) ?: return result(CommandOutcome.FAILED, "No such route page")
        val policyRevision = RoutePolicyRevision(routeRevision)
        return ControlMessage.RoutePolicyPageMessage(
            RoutePolicyPage(
                requestedRevision = policyRevision,
                appliedRevision = policyRevision,
                applicationStatus = RouteApplicationStatus.APPLIED,
                statusMessage = null,
                page = PageInfo(index, pages.size),
                defaultProviderId = applied?.providerId ?: WireId(catalog.providers.first().id),
                targets = targets(),
                rules = page,
            ),
        )
    }

    private fun mutate(mutation: RouteRuleMutation): RouteMutationResult {
        val current = RoutePolicyRevision(routeRevision)
        fun refuse(outcome: RouteMutationOutcome, message: String) =
            RouteMutationResult(mutation.mutationId, current, current, outcome, RouteStatusMessage(message))
        if (mutation.baseRevision != current) return refuse(RouteMutationOutcome.STALE_REVISION, "Routes changed on the relay")
        when (val operation = mutation.operation) {
            is RouteRuleOperation.Put -> {
                val rule = operation.rule
                val key = Hex.encode(rule.id.bytes())
                val target = targets().firstOrNull { it.providerId == rule.targetProviderId }
                    ?: return refuse(RouteMutationOutcome.UNSUPPORTED_TARGET, "The relay has no such route target")
                if (!target.actionable && rule.enabled) {
                    return refuse(RouteMutationOutcome.UNSUPPORTED_TARGET, "${target.label.value} cannot carry routes now")
                }
                if (rule.destination.overlaps(ownAddress)) {
                    return refuse(RouteMutationOutcome.INVALID_RULE, "A route cannot cover the relay's own address")
                }
                rules.entries.firstOrNull { it.key != key && it.value.destination.overlaps(rule.destination) }?.let {
                    return refuse(RouteMutationOutcome.CONFLICT, "Overlaps ${it.value.label.value}")
                }
                if (key !in rules && rules.size >= MAX_RULES) {
                    return refuse(RouteMutationOutcome.INVALID_RULE, "The relay holds at most $MAX_RULES routes")
                }
                rules[key] = rule
            }
            is RouteRuleOperation.Delete -> {
                rules.remove(Hex.encode(operation.ruleId.bytes())) ?: return refuse(RouteMutationOutcome.INVALID_RULE, "The relay has no such route")
            }
        }
        val next = RoutePolicyRevision(++routeRevision)
        return RouteMutationResult(mutation.mutationId, next, next, RouteMutationOutcome.APPLIED, null)
    }

    private companion object {
        const val PROVIDERS_PER_PAGE = 2
        const val CHOICES_PER_PAGE = 4
        const val RULES_PER_PAGE = 3
        const val MAX_TARGETS = 4
        const val MAX_RULES = 32
        const val PATH_SILENCE_MILLIS = 10_000L
        const val FLOW_WINDOW_MILLIS = 30_000L
        const val SLOW_PATH_MILLIS = 1_000L
    }
}
