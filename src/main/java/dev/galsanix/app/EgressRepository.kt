/*
 * Keeps the state of a relay control session for server egress and destination routes. Each public
 * call checks its input, updates private state and returns an EgressRepositoryUpdate with a fresh
 * UI snapshot and the envelopes the caller must transmit. Every outgoing request passes through
 * enqueue, which assigns a rising request ID and records in the pending map the kind of reply
 * expected. receive matches replies by ID and hands them to a handler for catalog pages, status,
 * apply results, route-policy pages or route mutation results. tick retransmits overdue requests,
 * gives up after a fixed number of sends and schedules polls. All public methods lock the
 * instance, and nothing is sent until onSessionAuthenticated has run.
 */
package dev.galsanix.app

import dev.galsanix.core.ApplySelectionRequest
import dev.galsanix.core.CatalogRequestTarget
import dev.galsanix.core.CommandOutcome
import dev.galsanix.core.CommandResult
import dev.galsanix.core.ControlEnvelope
import dev.galsanix.core.ControlMessage
import dev.galsanix.core.ControlRequestId
import dev.galsanix.core.EgressStatus
import dev.galsanix.core.MAX_ROUTE_RULES
import dev.galsanix.core.ProviderCatalogRequest
import dev.galsanix.core.RouteMutationId
import dev.galsanix.core.RouteMutationOutcome
import dev.galsanix.core.RouteMutationResult
import dev.galsanix.core.RoutePolicyRequest
import dev.galsanix.core.RouteRule
import dev.galsanix.core.RouteRuleMutation
import dev.galsanix.core.RouteRuleOperation

/**
 * Owns server egress control messages independently of any user interface,
 * including request ordering, the explicit timeout policy, catalog paging and
 * stale-catalog recovery.
 *
 * The repository allows exactly one outstanding apply request. [tick]
 * retransmits overdue requests with the same request IDs.
 */
class EgressRepository(
    private val assemblyLimits: CatalogAssemblyLimits = CatalogAssemblyLimits(),
    initialRequestId: Long = 1L,
) {
    /**
     * Gates every public entry point; onSessionAuthenticated sets it and onSessionLost clears it.
     */
    private var authenticated = false
    /**
     * Last fully assembled catalog. It is null before loading, after a stale or rejected catalog
     * reply, and after catalog requests run out of attempts; apply refuses selections while it is
     * null.
     */
    private var catalog: EgressCatalog? = null
    /**
     * Replaced by every beginCatalogLoad. Its acceptedRevision becomes knownRevision on follow-up
     * page requests.
     */
    private var catalogAssembler: EgressCatalogAssembler? = null
    /**
     * True from beginCatalogLoad until the assembly completes, fails or runs out of attempts;
     * apply refuses selections meanwhile.
     */
    private var catalogLoading = false
    private var catalogProgress: CatalogLoadProgress? = null
    private var status: EgressStatus? = null
    private var statusReceivedAtNanos: Long? = null
    /**
     * Copy of the selection in the outstanding apply request. receiveCommand compares it with the
     * selection stored in the pending entry.
     */
    private var pendingSelection: EgressSelection? = null
    /**
     * Set only after a PROVIDER_UNAVAILABLE or FAILED apply result, so retry can resend the same
     * selection.
     */
    private var retrySelection: EgressSelection? = null
    private var lastCommand: CommandResult? = null
    private var failure: EgressControlFailure? = null
    private var routePolicy: RoutePolicySnapshot? = null
    private var routeAssembler: RoutePolicyAssembler? = null
    private var routePolicyLoading = false
    private var routePolicyProgress: RoutePolicyLoadProgress? = null
    /**
     * Non-null only while a route mutation awaits its result. It blocks further mutations and
     * tick's route-policy polling.
     */
    private var pendingRouteMutation: PendingRouteMutation? = null
    private var lastRouteMutation: RouteMutationResult? = null
    private var routeFailure: RouteControlFailure? = null
    /**
     * Send time of the latest route-policy page request; tick measures the route poll interval
     * from it.
     */
    private var lastRoutePolicyRequestAtNanos: Long? = null
    /**
     * Neither onSessionAuthenticated nor onSessionLost resets this counter, so IDs keep rising
     * across sessions.
     */
    private var nextRequestId = initialRequestId
    /**
     * Set once Long.MAX_VALUE has been issued; enqueue then refuses every request.
     */
    private var requestIdsExhausted = false
    private var lastStatusRequestAtNanos: Long? = null
    /**
     * Outstanding requests keyed by ID in insertion order. Each entry holds the sent envelope, the
     * reply it expects, its last send time and its send count.
     */
    private val pending = LinkedHashMap<ControlRequestId, PendingRequest>()
    /**
     * Recently answered IDs with the message received, capped at MAX_COMPLETED_RESPONSES with the
     * oldest evicted first. A repeat reply under one of these IDs is ignored, and a different
     * reply is flagged.
     */
    private val completed = LinkedHashMap<ControlRequestId, ControlMessage>()

    init {
        // A positive start keeps enqueue's nextRequestId <= 0 guard from refusing the very first
        // request.
        require(initialRequestId > 0L) { "Initial control request ID must be positive" }
    }

    /** Current immutable presentation state. */
    @Synchronized
    fun snapshot(): EgressUiState = state()

    /**
     * Starts a fresh control session after the relay authenticates, resetting
     * the catalog, status, route policy and pending request set.
     */
    @Synchronized
    fun onSessionAuthenticated(nowNanos: Long): EgressRepositoryUpdate {
        require(nowNanos >= 0) { "Monotonic time must not be negative" }
        // A second authentication notice is a no-op that sends nothing; onSessionLost must run
        // before a new session can start.
        if (authenticated) return update(emptyList())
        authenticated = true
        // Clears all state from any earlier session. catalogAssembler, catalogLoading and
        // catalogProgress are not cleared here because beginCatalogLoad below sets them.
        catalog = null
        status = null
        statusReceivedAtNanos = null
        pendingSelection = null
        retrySelection = null
        lastCommand = null
        failure = null
        // Late replies to earlier requests then find neither a pending nor a completed entry and
        // are dropped.
        pending.clear()
        completed.clear()
        lastStatusRequestAtNanos = null
        routePolicy = null
        routeAssembler = null
        routePolicyLoading = false
        routePolicyProgress = null
        pendingRouteMutation = null
        lastRouteMutation = null
        routeFailure = null
        lastRoutePolicyRequestAtNanos = null

        // The first catalog page, a status request and the first route-policy page are sent
        // together; any request that enqueue refuses is left out.
        val requests = mutableListOf<ControlEnvelope>()
        requests += beginCatalogLoad(nowNanos)
        enqueueStatusRequest(nowNanos)?.let(requests::add)
        requests += beginRoutePolicyLoad(nowNanos)
        return update(requests)
    }

    /** Cancels in-flight work when the transport is replaced or terminates. */
    @Synchronized
    fun onSessionLost(): EgressRepositoryUpdate {
        // Clears all session state. nextRequestId is kept, so the next session continues from the
        // same counter.
        authenticated = false
        catalog = null
        catalogAssembler = null
        catalogLoading = false
        catalogProgress = null
        status = null
        statusReceivedAtNanos = null
        pendingSelection = null
        retrySelection = null
        lastCommand = null
        failure = null
        lastStatusRequestAtNanos = null
        routePolicy = null
        routeAssembler = null
        routePolicyLoading = false
        routePolicyProgress = null
        pendingRouteMutation = null
        lastRouteMutation = null
        routeFailure = null
        lastRoutePolicyRequestAtNanos = null
        pending.clear()
        completed.clear()
        return update(emptyList())
    }

    /**
     * Clears both failure fields and restarts the catalog and route-policy loads from their first
     * page, which cancels any pages still outstanding. A status request is added unless one is
     * already pending. Does nothing while unauthenticated.
     */
    @Synchronized
    fun refresh(nowNanos: Long): EgressRepositoryUpdate {
        require(nowNanos >= 0) { "Monotonic time must not be negative" }
        if (!authenticated) return update(emptyList())
        failure = null
        routeFailure = null
        val requests = mutableListOf<ControlEnvelope>()
        requests += beginCatalogLoad(nowNanos)
        enqueueStatusRequest(nowNanos)?.let(requests::add)
        requests += beginRoutePolicyLoad(nowNanos)
        return update(requests)
    }

    /**
     * Starts a fresh user-initiated retry or resends the retained selection
     * after the server could not apply it. Callers should invoke this only
     * for a retryable [EgressUiState.failure].
     */
    @Synchronized
    fun retry(nowNanos: Long): EgressRepositoryUpdate {
        require(nowNanos >= 0) { "Monotonic time must not be negative" }
        if (!authenticated) return update(emptyList())
        // A selection held for retry takes precedence. It is cleared and passed to apply, which
        // validates it again against the current catalog and sends it under a new request ID.
        retrySelection?.let { selection ->
            retrySelection = null
            return apply(selection, nowNanos)
        }

        val previousFailure = failure
        failure = null
        val requests = mutableListOf<ControlEnvelope>()
        // The catalog is reloaded only when none is held or the failure just cleared was
        // catalog-related. For example, a REQUEST_TIMED_OUT left by a status request, with a
        // catalog present, only re-requests status.
        if (catalog == null || previousFailure?.kind in CATALOG_FAILURE_KINDS) {
            requests += beginCatalogLoad(nowNanos)
        }
        enqueueStatusRequest(nowNanos)?.let(requests::add)
        // Route policy is reloaded when missing or when the route failure is retryable. A
        // non-retryable one, such as a locally rejected rule, stays visible.
        if (routePolicy == null || routeFailure?.retryable == true) {
            routeFailure = null
            requests += beginRoutePolicyLoad(nowNanos)
        }
        return update(requests)
    }

    /** Sends an explicit user selection after local catalog validation. */
    @Synchronized
    fun apply(selection: EgressSelection, nowNanos: Long): EgressRepositoryUpdate {
        require(nowNanos >= 0) { "Monotonic time must not be negative" }
        // Each refusal below records a failure and returns no envelopes; pending requests are left
        // untouched.
        if (!authenticated) {
            failure = EgressControlFailure(
                EgressControlFailureKind.TRANSPORT,
                "Start an authenticated GalsaNix session before changing server egress",
                retryable = false,
            )
            return update(emptyList())
        }
        val currentCatalog = catalog
        if (currentCatalog == null || catalogLoading) {
            failure = EgressControlFailure(
                EgressControlFailureKind.INVALID_SELECTION,
                "Wait for the current provider catalog before applying a selection",
                retryable = true,
            )
            return update(emptyList())
        }
        val validation = currentCatalog.validate(selection)
        if (validation is SelectionValidation.Invalid) {
            failure = EgressControlFailure(
                EgressControlFailureKind.INVALID_SELECTION,
                validation.reason,
                retryable = true,
            )
            return update(emptyList())
        }
        // Only one apply request may be outstanding, including while it is being retransmitted.
        if (pending.values.any { it.expected is ExpectedResponse.Apply }) {
            failure = EgressControlFailure(
                EgressControlFailureKind.INVALID_SELECTION,
                "Wait for the server to finish the current egress request",
                retryable = true,
            )
            return update(emptyList())
        }

        failure = null
        lastCommand = null
        retrySelection = null
        // The copy gets its own choices list, so the selection kept in pendingSelection and in the
        // expected response shares no list object with the caller's selection.
        val sent = selection.copy(choices = selection.choices.toList())
        pendingSelection = sent
        // The request names the catalog revision the selection was checked against.
        val request = enqueue(
            message = ControlMessage.ApplySelection(
                ApplySelectionRequest(
                    catalogRevision = currentCatalog.revision,
                    selection = selection.toWire(),
                ),
            ),
            expected = ExpectedResponse.Apply(sent),
            nowNanos = nowNanos,
        )
        return update(listOfNotNull(request))
    }

    /**
     * Queues one destination-route replacement, disablement or deletion. The
     * mutation is revision-guarded and retransmitted only with the same
     * identifier.
     */
    @Synchronized
    fun mutateRoute(mutation: RouteRuleMutation, nowNanos: Long): EgressRepositoryUpdate {
        require(nowNanos >= 0) { "Monotonic time must not be negative" }
        if (!authenticated) {
            return failRoute(
                RouteControlFailureKind.TRANSPORT,
                "Start an authenticated GalsaNix session before changing destination routes",
                retryable = false,
            )
        }
        val current = routePolicy
        if (current == null || routePolicyLoading) {
            return failRoute(
                RouteControlFailureKind.INVALID_POLICY,
                "Wait for the current route policy before saving a route",
                retryable = true,
            )
        }
        if (pendingRouteMutation != null) {
            return failRoute(
                RouteControlFailureKind.INVALID_RULE,
                "Wait for the server to finish the current route change",
                retryable = true,
            )
        }
        if (pending.values.any { it.expected is ExpectedResponse.RouteMutation }) {
            return failRoute(
                RouteControlFailureKind.INVALID_RULE,
                "Wait for the server to finish the current route change",
                retryable = true,
            )
        }
        // An edit must be based on the requested revision of the loaded policy. A different base
        // is refused locally and nothing is sent.
        if (mutation.baseRevision != current.requestedRevision) {
            return failRoute(
                RouteControlFailureKind.STALE_REVISION,
                "Routes changed on the server. Refresh them before saving this edit",
                retryable = true,
            )
        }

        // Put is validated in full against the loaded policy, while Delete only checks that the
        // rule still exists. Either branch yields the rule ID recorded with the pending mutation.
        val ruleId = when (val operation = mutation.operation) {
            is RouteRuleOperation.Put -> {
                val invalidReason = validatePut(current, operation.rule)
                // Marked non-retryable because sending the same rule again would fail the same
                // checks.
                if (invalidReason != null) {
                    return failRoute(
                        RouteControlFailureKind.INVALID_RULE,
                        invalidReason,
                        retryable = false,
                    )
                }
                operation.rule.id
            }
            is RouteRuleOperation.Delete -> {
                if (current.rules.none { it.id == operation.ruleId }) {
                    return failRoute(
                        RouteControlFailureKind.INVALID_RULE,
                        "This route no longer exists on the server",
                        retryable = true,
                    )
                }
                operation.ruleId
            }
        }

        routeFailure = null
        lastRouteMutation = null
        // Set before enqueue and cleared again if enqueue refuses, so the state never shows a
        // pending mutation with no request behind it.
        pendingRouteMutation = PendingRouteMutation(mutation.mutationId, ruleId)
        val request = enqueue(
            message = ControlMessage.MutateRouteRule(mutation),
            expected = ExpectedResponse.RouteMutation(mutation.mutationId),
            nowNanos = nowNanos,
        )
        if (request == null) pendingRouteMutation = null
        return update(listOfNotNull(request))
    }

    /** Applies one relay control message to the state machine. */
    fun receive(envelope: ControlEnvelope, nowNanos: Long): EgressRepositoryUpdate = synchronized(this) {
        require(nowNanos >= 0) { "Monotonic time must not be negative" }
        if (!authenticated) return update(emptyList())

        // Removing the entry first means each reply is processed once; any repeat falls through to
        // the completed map.
        val request = pending.remove(envelope.requestId)
        if (request == null) {
            // An ID that is neither pending nor remembered, such as a page from a cancelled load,
            // is dropped without changing state.
            val prior = completed[envelope.requestId] ?: return update(emptyList())
            // An identical repeat is ignored. A different message under an answered ID only sets a
            // transport failure.
            if (prior == envelope.message) return update(emptyList())
            failure = EgressControlFailure(
                EgressControlFailureKind.TRANSPORT,
                "The relay reused a completed request ID for a different response",
                retryable = true,
            )
            return update(emptyList())
        }
        // The reply is recorded before dispatch, so a later repeat is recognised whatever the
        // handler does.
        rememberCompleted(envelope)

        val requests = mutableListOf<ControlEnvelope>()
        // Dispatch follows the reply kind recorded with the request, not the message received;
        // each handler checks the message type itself.
        when (val expected = request.expected) {
            is ExpectedResponse.Catalog -> receiveCatalog(expected, envelope, nowNanos, requests)
            ExpectedResponse.Status -> receiveStatus(envelope, nowNanos, requests)
            is ExpectedResponse.Apply -> receiveCommand(expected, envelope, nowNanos, requests)
            is ExpectedResponse.RoutePage -> receiveRoutePage(expected, envelope, nowNanos, requests)
            is ExpectedResponse.RouteMutation -> receiveRouteMutation(expected, envelope, nowNanos, requests)
        }
        return update(requests)
    }

    /** Refuses an authenticated payload that is not a valid control message. */
    @Synchronized
    fun rejectMalformedControl(detail: String): EgressRepositoryUpdate {
        if (!authenticated) return update(emptyList())
        failure = EgressControlFailure(
            EgressControlFailureKind.TRANSPORT,
            detail,
            retryable = true,
        )
        return update(emptyList())
    }

    /**
     * Produces retransmissions for requests that have remained unanswered
     * longer than their class-specific policy, and schedules status and
     * route-policy polls. Fixed request IDs make response processing
     * idempotent.
     */
    fun tick(nowNanos: Long): EgressRepositoryUpdate = synchronized(this) {
        require(nowNanos >= 0) { "Monotonic time must not be negative" }
        if (!authenticated) return update(emptyList())

        val requests = mutableListOf<ControlEnvelope>()
        // Overdue entries are collected into a list first because the loop below rewrites the
        // pending map. If the clock appears to run backwards, elapsedSince makes the request count
        // as overdue.
        val expired = pending.values.filter {
            nowNanos.elapsedSince(it.lastSentAtNanos) >= retryInterval(it.expected)
        }
        for (request in expired) {
            // With MAX_REQUEST_ATTEMPTS = 4, a request is sent at most four times. A status
            // request sent at 0 s is resent at 2 s, 4 s and 6 s when tick runs then, and given up
            // at the first tick at or after 8 s; an apply request is resent at 5 s, 10 s and 15 s
            // and given up at 20 s.
            if (request.attempts < MAX_REQUEST_ATTEMPTS) {
                // The retransmission reuses the same envelope and ID, so a late reply to any copy
                // matches it.
                pending[request.envelope.requestId] = request.copy(
                    lastSentAtNanos = nowNanos,
                    attempts = request.attempts + 1,
                )
                requests += request.envelope
            } else {
                pending.remove(request.envelope.requestId)
                requests += onRequestExhausted(request.expected, nowNanos)
            }
        }

        // Status is due at once when none has been requested yet, then every STATUS_POLL_NANOS;
        // enqueueStatusRequest skips the poll while a status request is pending.
        val statusOverdue = lastStatusRequestAtNanos
            ?.let { nowNanos.elapsedSince(it) >= STATUS_POLL_NANOS } ?: true
        if (statusOverdue) {
            enqueueStatusRequest(nowNanos)?.let(requests::add)
        }
        // Route policy is polled every 2 s while the requested and applied revisions differ, and
        // every 15 s otherwise, including before any policy has loaded.
        val routePollInterval = routePolicy?.let {
            if (it.requestedRevision != it.appliedRevision) {
                ROUTE_PENDING_POLL_NANOS
            } else {
                ROUTE_STEADY_POLL_NANOS
            }
        } ?: ROUTE_STEADY_POLL_NANOS
        // No poll starts while a page load is running, because it would restart that load, or
        // while a mutation awaits its result.
        val routePolicyOverdue = !routePolicyLoading && pendingRouteMutation == null &&
            lastRoutePolicyRequestAtNanos?.let {
                nowNanos.elapsedSince(it) >= routePollInterval
            } ?: true
        if (routePolicyOverdue) {
            requests += beginRoutePolicyLoad(nowNanos)
        }
        return update(requests)
    }

    /**
     * Apply requests wait 5 s before each retransmission; all other request kinds wait 2 s.
     */
    private fun retryInterval(expected: ExpectedResponse): Long = when (expected) {
        is ExpectedResponse.Apply -> APPLY_REQUEST_RETRY_NANOS
        else -> REQUEST_RETRY_NANOS
    }

    /**
     * Cancels outstanding catalog page requests, so their late replies are dropped, and starts a
     * new assembler at its first target. Progress reads 0 of 1 until the first NeedPage reports
     * its own progress.
     */
    private fun beginCatalogLoad(nowNanos: Long): List<ControlEnvelope> {
        pending.entries.removeIf { it.value.expected is ExpectedResponse.Catalog }
        val assembler = EgressCatalogAssembler(assemblyLimits)
        catalogAssembler = assembler
        catalogLoading = true
        catalogProgress = CatalogLoadProgress(0, 1)
        val request = enqueueCatalogPage(assembler.firstTarget, nowNanos)
        // If enqueue refuses because IDs are exhausted, the load is abandoned and nothing is sent.
        if (request == null) {
            catalogAssembler = null
            catalogLoading = false
        }
        return listOfNotNull(request)
    }

    private fun receiveCatalog(
        expected: ExpectedResponse.Catalog,
        envelope: ControlEnvelope,
        nowNanos: Long,
        outbound: MutableList<ControlEnvelope>,
    ) {
        // A Result reply to a page request is one of two things. STALE_CATALOG discards the
        // catalog and restarts paging from the first target; any other result becomes a catalog
        // failure that uses the server's message.
        val result = envelope.message as? ControlMessage.Result
        val rejected = result?.result
        if (rejected?.outcome == CommandOutcome.STALE_CATALOG) {
            catalog = null
            failure = EgressControlFailure(
                EgressControlFailureKind.CATALOG_CHANGED,
                rejected.message?.value ?: "The provider catalog changed while it was being loaded",
                retryable = true,
            )
            outbound += beginCatalogLoad(nowNanos)
            return
        }

        val page = (envelope.message as? ControlMessage.CatalogPage)?.page
        if (page == null) {
            failCatalog(rejected?.message?.value ?: "The server returned the wrong response to a catalog request")
            return
        }
        // Without an assembler the load has already been abandoned, so the page is dropped.
        val assembler = catalogAssembler ?: return
        // The assembler checks the page against the target it was requested for. It then asks for
        // another page, returns the finished catalog, or rejects the page with a failure kind.
        when (val assembled = assembler.accept(expected.target, page)) {
            is CatalogAssemblyResult.NeedPage -> {
                catalogProgress = assembled.progress
                val request = enqueueCatalogPage(assembled.target, nowNanos)
                if (request != null) {
                    outbound += request
                } else {
                    return
                }
            }

            is CatalogAssemblyResult.Complete -> {
                catalog = assembled.catalog
                catalogAssembler = null
                catalogLoading = false
                catalogProgress = null
                // Completion clears only catalog failure kinds; a REQUEST_TIMED_OUT from an
                // exhausted status request, for example, stays.
                if (failure?.kind in CATALOG_FAILURE_KINDS) failure = null
                // Status is requested again when the held status names a different catalog
                // revision, or when no status is held yet.
                if (status?.catalogRevision != assembled.catalog.revision) {
                    enqueueStatusRequest(nowNanos)?.let(outbound::add)
                }
            }

            is CatalogAssemblyResult.Rejected -> {
                failCatalog(assembled.detail, assembled.kind)
                return
            }
        }
    }

    private fun receiveStatus(
        envelope: ControlEnvelope,
        nowNanos: Long,
        outbound: MutableList<ControlEnvelope>,
    ) {
        val received = (envelope.message as? ControlMessage.Status)?.status
        if (received == null) {
            failure = EgressControlFailure(
                EgressControlFailureKind.TRANSPORT,
                "The server returned the wrong response to an egress-status request",
                retryable = true,
            )
            return
        }

        // Stored with copies of its lists, so the snapshot shares no list objects with the
        // received message.
        status = received.copy(
            requested = received.requested.copy(choices = received.requested.choices.toList()),
            applied = received.applied?.let { it.copy(choices = it.choices.toList()) },
            fields = received.fields.toList(),
        )
        statusReceivedAtNanos = nowNanos
        // Any status reply clears a timeout failure; failures of other kinds remain.
        if (failure?.kind == EgressControlFailureKind.REQUEST_TIMED_OUT) {
            failure = null
        }
        // A status naming a different catalog revision starts a catalog reload, unless one is
        // already running.
        if (catalog?.revision != received.catalogRevision && !catalogLoading) {
            outbound += beginCatalogLoad(nowNanos)
        }
    }

    private fun receiveCommand(
        expected: ExpectedResponse.Apply,
        envelope: ControlEnvelope,
        nowNanos: Long,
        outbound: MutableList<ControlEnvelope>,
    ) {
        // A reply counts only while pendingSelection equals the selection recorded with the
        // request. Otherwise it is treated as a transport failure, and no status request follows.
        if (pendingSelection != expected.selection) {
            pendingSelection = null
            failure = EgressControlFailure(
                EgressControlFailureKind.TRANSPORT,
                "The egress response did not match the pending selection",
                retryable = true,
            )
            return
        }

        val result = (envelope.message as? ControlMessage.Result)?.result
        if (result == null) {
            pendingSelection = null
            failure = EgressControlFailure(
                EgressControlFailureKind.TRANSPORT,
                "The server returned the wrong response to an egress change",
                retryable = true,
            )
            return
        }
        lastCommand = result
        pendingSelection = null
        // Only PROVIDER_UNAVAILABLE and FAILED keep the selection. After FAILED, retry resends it;
        // after INVALID_SELECTION, the user has to choose again.
        retrySelection = when (result.outcome) {
            CommandOutcome.PROVIDER_UNAVAILABLE,
            CommandOutcome.FAILED,
            -> expected.selection
            else -> null
        }
        // The when covers every CommandOutcome without an else branch, so a new outcome fails to
        // compile until it is mapped here.
        failure = when (result.outcome) {
            CommandOutcome.APPLIED,
            CommandOutcome.ACCEPTED,
            -> null

            CommandOutcome.STALE_CATALOG -> EgressControlFailure(
                EgressControlFailureKind.CATALOG_CHANGED,
                result.message?.value ?: "The provider catalog changed before the selection was applied",
                retryable = true,
            )

            CommandOutcome.INVALID_SELECTION -> EgressControlFailure(
                EgressControlFailureKind.INVALID_SELECTION,
                result.message?.value ?: "The server rejected this provider selection",
                retryable = true,
            )

            CommandOutcome.PROVIDER_UNAVAILABLE,
            CommandOutcome.FAILED,
            -> EgressControlFailure(
                EgressControlFailureKind.SERVER_REJECTED,
                result.message?.value ?: "The server could not apply this egress selection",
                retryable = true,
            )
        }
        // After STALE_CATALOG the catalog is reloaded. Status is requested after every result, and
        // route policy is reloaded after APPLIED or ACCEPTED.
        if (result.outcome == CommandOutcome.STALE_CATALOG) {
            outbound += beginCatalogLoad(nowNanos)
        }
        enqueueStatusRequest(nowNanos)?.let(outbound::add)
        if (result.outcome == CommandOutcome.APPLIED || result.outcome == CommandOutcome.ACCEPTED) {
            outbound += beginRoutePolicyLoad(nowNanos)
        }
    }

    private fun receiveRoutePage(
        expected: ExpectedResponse.RoutePage,
        envelope: ControlEnvelope,
        nowNanos: Long,
        outbound: MutableList<ControlEnvelope>,
    ) {
        val page = (envelope.message as? ControlMessage.RoutePolicyPageMessage)?.page
        if (page == null) {
            failRoutePolicyLoad("The server returned the wrong response to a route-policy request")
            return
        }
        // Without an assembler the route-policy load has already been abandoned, so the page is
        // dropped.
        val assembler = routeAssembler ?: return
        // Pages are requested by index from 0. The assembler asks for the next index, returns a
        // finished snapshot or rejects the page.
        when (val assembled = assembler.accept(expected.pageIndex, page)) {
            is RoutePolicyAssemblyResult.NeedPage -> {
                routePolicyProgress = assembled.progress
                val request = enqueueRoutePolicyPage(assembled.pageIndex, nowNanos)
                if (request != null) {
                    outbound += request
                } else {
                    return
                }
            }

            is RoutePolicyAssemblyResult.Complete -> {
                routePolicy = assembled.snapshot
                routeAssembler = null
                routePolicyLoading = false
                routePolicyProgress = null
                // Only load-related route failures are cleared. STALE_REVISION is in that set, so
                // the reload that follows a stale edit clears it, while CONFLICT or INVALID_RULE
                // stay visible.
                if (routeFailure?.kind in ROUTE_LOAD_FAILURE_KINDS) {
                    routeFailure = null
                }
            }

            is RoutePolicyAssemblyResult.Rejected -> {
                failRoutePolicyLoad(assembled.detail)
                return
            }
        }
    }

    private fun receiveRouteMutation(
        expected: ExpectedResponse.RouteMutation,
        envelope: ControlEnvelope,
        nowNanos: Long,
        outbound: MutableList<ControlEnvelope>,
    ) {
        val result = (envelope.message as? ControlMessage.RouteMutationResultMessage)?.result
        // A wrong message type, a different mutation ID or no matching pending mutation is treated
        // as a transport failure. The policy is reloaded because the server-side outcome is
        // unknown.
        if (result == null || result.mutationId != expected.mutationId ||
            pendingRouteMutation?.mutationId != expected.mutationId
        ) {
            pendingRouteMutation = null
            routeFailure = RouteControlFailure(
                RouteControlFailureKind.TRANSPORT,
                "The server returned a mismatched response to a route change",
                retryable = true,
            )
            outbound += beginRoutePolicyLoad(nowNanos)
            return
        }

        pendingRouteMutation = null
        lastRouteMutation = result
        // Every outcome except APPLIED and ACCEPTED becomes a route failure. Only INVALID_RULE is
        // non-retryable.
        routeFailure = when (result.outcome) {
            RouteMutationOutcome.APPLIED,
            RouteMutationOutcome.ACCEPTED,
            -> null

            RouteMutationOutcome.STALE_REVISION -> RouteControlFailure(
                RouteControlFailureKind.STALE_REVISION,
                result.message?.value ?: "Routes changed on the server. Review this edit before saving again",
                retryable = true,
            )

            RouteMutationOutcome.INVALID_RULE -> RouteControlFailure(
                RouteControlFailureKind.INVALID_RULE,
                result.message?.value ?: "The server rejected this destination route",
                retryable = false,
            )

            RouteMutationOutcome.UNSUPPORTED_TARGET -> RouteControlFailure(
                RouteControlFailureKind.UNSUPPORTED_TARGET,
                result.message?.value ?: "The selected route target is no longer available",
                retryable = true,
            )

            RouteMutationOutcome.CONFLICT -> RouteControlFailure(
                RouteControlFailureKind.CONFLICT,
                result.message?.value ?: "This destination conflicts with another route",
                retryable = true,
            )

            RouteMutationOutcome.FAILED -> RouteControlFailure(
                RouteControlFailureKind.SERVER_REJECTED,
                result.message?.value ?: "The server could not finish the route change",
                retryable = true,
            )
        }
        // Reload the authoritative policy after every route change result.
        outbound += beginRoutePolicyLoad(nowNanos)
    }

    /**
     * Mirrors beginCatalogLoad: pending page requests are cancelled, a new assembler starts at
     * page 0, and all loading state is undone if enqueue refuses.
     */
    private fun beginRoutePolicyLoad(nowNanos: Long): List<ControlEnvelope> {
        pending.entries.removeIf { it.value.expected is ExpectedResponse.RoutePage }
        routeAssembler = RoutePolicyAssembler()
        routePolicyLoading = true
        routePolicyProgress = RoutePolicyLoadProgress(0, 1)
        val request = enqueueRoutePolicyPage(0, nowNanos)
        if (request == null) {
            routeAssembler = null
            routePolicyLoading = false
            routePolicyProgress = null
        }
        return listOfNotNull(request)
    }

    /**
     * The timestamp is updated for every page sent, so tick's poll interval counts from the latest
     * page of a load.
     */
    private fun enqueueRoutePolicyPage(pageIndex: Int, nowNanos: Long): ControlEnvelope? {
        val request = enqueue(
            message = ControlMessage.RoutePolicyRequestMessage(RoutePolicyRequest(pageIndex)),
            expected = ExpectedResponse.RoutePage(pageIndex),
            nowNanos = nowNanos,
        )
        if (request != null) {
            lastRoutePolicyRequestAtNanos = nowNanos
        }
        return request
    }

    private fun enqueueCatalogPage(target: CatalogRequestTarget, nowNanos: Long): ControlEnvelope? {
        // knownRevision is the revision accepted by the running assembly, else the held catalog's
        // revision, else null.
        val expectedRevision = catalogAssembler?.acceptedRevision ?: catalog?.revision
        return enqueue(
            message = ControlMessage.CatalogRequest(
                ProviderCatalogRequest(
                    knownRevision = expectedRevision,
                    target = target,
                ),
            ),
            expected = ExpectedResponse.Catalog(target),
            nowNanos = nowNanos,
        )
    }

    private fun enqueueStatusRequest(nowNanos: Long): ControlEnvelope? {
        // At most one status request is pending; a second call returns null without using an ID.
        if (pending.values.any { it.expected == ExpectedResponse.Status }) return null
        val request = enqueue(ControlMessage.StatusRequest, ExpectedResponse.Status, nowNanos)
        if (request != null) lastStatusRequestAtNanos = nowNanos
        return request
    }

    private fun enqueue(
        message: ControlMessage,
        expected: ExpectedResponse,
        nowNanos: Long,
    ): ControlEnvelope? {
        // After exhaustion every request is refused with a non-retryable transport failure; no
        // envelope is built and no ID is used.
        if (nextRequestId <= 0L || requestIdsExhausted) {
            failure = EgressControlFailure(
                EgressControlFailureKind.TRANSPORT,
                "The control request ID space is exhausted; restart GalsaNix",
                retryable = false,
            )
            return null
        }
        val envelope = ControlEnvelope(
            requestId = ControlRequestId(nextRequestId),
            message = message,
        )
        // Long.MAX_VALUE is issued once, and then the flag blocks further requests instead of
        // incrementing past it.
        if (nextRequestId == Long.MAX_VALUE) {
            requestIdsExhausted = true
        } else {
            nextRequestId += 1
        }
        // Each request starts with attempts = 1 and its send time, which tick compares with the
        // retry interval.
        pending[envelope.requestId] = PendingRequest(
            envelope = envelope,
            expected = expected,
            lastSentAtNanos = nowNanos,
            attempts = 1,
        )
        return envelope
    }

    private fun rememberCompleted(envelope: ControlEnvelope) {
        completed[envelope.requestId] = envelope.message
        // LinkedHashMap keeps insertion order, so the first key is the oldest answer; with the cap
        // of 64, recording a 65th answer evicts the earliest one.
        while (completed.size > MAX_COMPLETED_RESPONSES) {
            completed.remove(completed.keys.first())
        }
    }

    /**
     * Gives up on a request after its last attempt. Catalog and apply exhaustion clear their own
     * state and set a REQUEST_TIMED_OUT egress failure, and status exhaustion only sets that
     * failure. Route page exhaustion sets a route failure instead, and mutation exhaustion also
     * starts a policy reload.
     */
    private fun onRequestExhausted(
        expected: ExpectedResponse,
        nowNanos: Long,
    ): List<ControlEnvelope> {
        when (expected) {
            is ExpectedResponse.Catalog -> {
                catalogAssembler = null
                catalogLoading = false
                catalogProgress = null
                catalog = null
            }

            is ExpectedResponse.Apply -> {
                pendingSelection = null
                retrySelection = null
            }

            is ExpectedResponse.RoutePage -> {
                routeAssembler = null
                routePolicyLoading = false
                routePolicyProgress = null
                routeFailure = RouteControlFailure(
                    RouteControlFailureKind.REQUEST_TIMED_OUT,
                    "The relay did not answer the route-policy request",
                    retryable = true,
                )
                return emptyList()
            }

            is ExpectedResponse.RouteMutation -> {
                // The mutation may have been applied even though no response
                // arrived, so refresh the policy instead of resending it.
                pendingRouteMutation = null
                routeFailure = RouteControlFailure(
                    RouteControlFailureKind.REQUEST_TIMED_OUT,
                    "The route-change outcome is unknown. Refreshing the server policy",
                    retryable = true,
                )
                return beginRoutePolicyLoad(nowNanos)
            }

            ExpectedResponse.Status -> Unit
        }
        failure = EgressControlFailure(
            EgressControlFailureKind.REQUEST_TIMED_OUT,
            "The relay did not answer the egress control request",
            retryable = true,
        )
        return emptyList()
    }

    /**
     * Ends a catalog load: cancels its outstanding page requests, drops assembler and catalog, and
     * records a retryable failure of the given kind, INVALID_CATALOG unless stated.
     */
    private fun failCatalog(
        detail: String,
        kind: EgressControlFailureKind = EgressControlFailureKind.INVALID_CATALOG,
    ) {
        pending.entries.removeIf { it.value.expected is ExpectedResponse.Catalog }
        catalogAssembler = null
        catalogLoading = false
        catalogProgress = null
        catalog = null
        failure = EgressControlFailure(kind, detail, retryable = true)
    }

    /**
     * Ends a route-policy load in the same way, recording a retryable INVALID_POLICY route
     * failure.
     */
    private fun failRoutePolicyLoad(detail: String) {
        pending.entries.removeIf { it.value.expected is ExpectedResponse.RoutePage }
        routeAssembler = null
        routePolicyLoading = false
        routePolicyProgress = null
        routeFailure = RouteControlFailure(
            RouteControlFailureKind.INVALID_POLICY,
            detail,
            retryable = true,
        )
    }

    /**
     * Records a route failure and returns the current state with nothing to send.
     */
    private fun failRoute(
        kind: RouteControlFailureKind,
        detail: String,
        retryable: Boolean,
    ): EgressRepositoryUpdate {
        routeFailure = RouteControlFailure(kind, detail, retryable)
        return update(emptyList())
    }

    /**
     * Returns null when the rule may be sent, otherwise the first reason it may not, checked in
     * this order: target advertised, target available, rule limit, then overlap. A disabled rule
     * that keeps its current target passes even when that target is unavailable; moving a rule to
     * an unavailable target does not.
     */
    private fun validatePut(policy: RoutePolicySnapshot, rule: RouteRule): String? {
        val current = policy.rules.firstOrNull { it.id == rule.id }
        val target = policy.target(rule.targetProviderId)
            ?: return "The selected route target is not advertised by the server"
        val unchangedDisabledTarget = !rule.enabled &&
            current?.targetProviderId == rule.targetProviderId
        if (!target.actionable && !unchangedDisabledTarget) {
            return "The selected route target is not currently available"
        }
        // Replacing an existing rule never counts against MAX_ROUTE_RULES; only a new ID does.
        if (current == null && policy.rules.size >= MAX_ROUTE_RULES) {
            return "The server limit of $MAX_ROUTE_RULES destination routes is reached"
        }
        // The rule's own ID is skipped, so an edit may overlap the destination it is replacing.
        policy.rules.firstOrNull { existing ->
            existing.id != rule.id && existing.destination.overlaps(rule.destination)
        }?.let { existing ->
            return "This destination overlaps ${existing.label.value} (${existing.destination})"
        }
        return null
    }

    /**
     * Built fresh on every call from the current fields, with pendingRequests counting the entries
     * in the pending map.
     */
    private fun state(): EgressUiState = EgressUiState(
        sessionAuthenticated = authenticated,
        catalog = catalog,
        catalogLoading = catalogLoading,
        catalogProgress = catalogProgress,
        status = status,
        statusReceivedAtNanos = statusReceivedAtNanos,
        pendingSelection = pendingSelection,
        lastCommand = lastCommand,
        failure = failure,
        pendingRequests = pending.size,
        routePolicy = routePolicy,
        routePolicyLoading = routePolicyLoading,
        routePolicyProgress = routePolicyProgress,
        routeMutation = RouteMutationState(
            pending = pendingRouteMutation,
            lastResult = lastRouteMutation,
        ),
        routeFailure = routeFailure,
    )

    /**
     * toList gives the update its own list, separate from the handlers' mutable accumulator.
     */
    private fun update(outbound: List<ControlEnvelope>): EgressRepositoryUpdate =
        EgressRepositoryUpdate(state(), outbound.toList())

    /**
     * Returns Long.MAX_VALUE when now is earlier than then. For example, now = 5 and then = 9 give
     * Long.MAX_VALUE rather than -4, so every interval counts as elapsed.
     */
    private fun Long.elapsedSince(then: Long): Long =
        if (this >= then) this - then else Long.MAX_VALUE

    /**
     * Immutable; tick replaces an entry with a copy holding the new send time and attempt count.
     */
    private data class PendingRequest(
        val envelope: ControlEnvelope,
        val expected: ExpectedResponse,
        val lastSentAtNanos: Long,
        val attempts: Int,
    )

    /**
     * Records which reply a request expects, together with the data its handler needs: the catalog
     * target, the sent selection, the page index or the mutation ID.
     */
    private sealed interface ExpectedResponse {
        data class Catalog(val target: CatalogRequestTarget) : ExpectedResponse
        data object Status : ExpectedResponse
        data class Apply(val selection: EgressSelection) : ExpectedResponse
        data class RoutePage(val pageIndex: Int) : ExpectedResponse
        data class RouteMutation(val mutationId: RouteMutationId) : ExpectedResponse
    }

    private companion object {
        /** Retransmission interval for unanswered non-apply requests. */
        const val REQUEST_RETRY_NANOS = 2_000_000_000L

        /** Retransmission interval for an unanswered apply request. */
        const val APPLY_REQUEST_RETRY_NANOS = 5_000_000_000L

        /** Interval between periodic status requests. */
        const val STATUS_POLL_NANOS = 5_000_000_000L

        /** Route-policy poll interval while the applied revision matches the requested one. */
        const val ROUTE_STEADY_POLL_NANOS = 15_000_000_000L

        /** Route-policy poll interval while the requested revision is not yet applied. */
        const val ROUTE_PENDING_POLL_NANOS = 2_000_000_000L

        /** Number of sends of one request before it is treated as unanswered. */
        const val MAX_REQUEST_ATTEMPTS = 4

        /** Completed responses remembered to recognize delayed relay duplicates. */
        const val MAX_COMPLETED_RESPONSES = 64

        /**
         * Failure kinds that a completed catalog load clears and that make retry reload the
         * catalog.
         */
        val CATALOG_FAILURE_KINDS = setOf(
            EgressControlFailureKind.CATALOG_CHANGED,
            EgressControlFailureKind.CATALOG_TOO_LARGE,
            EgressControlFailureKind.INVALID_CATALOG,
        )

        /**
         * Route failure kinds that a completed route-policy load clears.
         */
        val ROUTE_LOAD_FAILURE_KINDS = setOf(
            RouteControlFailureKind.INVALID_POLICY,
            RouteControlFailureKind.REQUEST_TIMED_OUT,
            RouteControlFailureKind.STALE_REVISION,
            RouteControlFailureKind.TRANSPORT,
        )
    }
}
