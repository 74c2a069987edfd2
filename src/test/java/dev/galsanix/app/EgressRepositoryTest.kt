/*
 * Tests EgressRepository as a request and answer state machine. Each call returns an update
 * holding the new state and the envelopes to send, and tests answer those envelopes through
 * ControlFixtures.reply. The Long passed to each call is the current time the repository works
 * from. The tests cover the load order at session start, guards on apply, resending and giving up,
 * reloads after a stale catalog, and route mutation checks and results.
 */
package dev.galsanix.app

import dev.galsanix.app.ControlFixtures.reply
import dev.galsanix.core.CatalogRequestTarget
import dev.galsanix.core.CommandOutcome
import dev.galsanix.core.CommandResult
import dev.galsanix.core.ControlEnvelope
import dev.galsanix.core.ControlMessage
import dev.galsanix.core.RouteMutationId
import dev.galsanix.core.RouteMutationOutcome
import dev.galsanix.core.RouteMutationResult
import dev.galsanix.core.RoutePolicyRevision
import dev.galsanix.core.RouteRuleMutation
import dev.galsanix.core.RouteRuleOperation
import dev.galsanix.core.RouteStatusMessage
import dev.galsanix.core.WireDescription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EgressRepositoryTest {
    private val repository = EgressRepository()

    /**
     * Picks the one outbound envelope whose message has the given type; it fails if there are none
     * or several.
     */
    private fun <T : ControlMessage> List<ControlEnvelope>.single(kind: Class<T>) = single { kind.isInstance(it.message) }

    /** Authenticates and answers the catalog, status and route-policy requests. */
    private fun loaded(): EgressRepositoryUpdate {
        val start = repository.onSessionAuthenticated(0).outbound
        // The provider page answer produces a single choice-page request, which the next line
        // answers at time 2.
        val catalog = repository.receive(
            reply(start.single(ControlMessage.CatalogRequest::class.java), ControlMessage.CatalogPage(ControlFixtures.providerPage())),
            1,
        ).outbound.single()
        repository.receive(reply(catalog, ControlMessage.CatalogPage(ControlFixtures.choicePage())), 2)
        repository.receive(reply(start.single(ControlMessage.StatusRequest::class.java), ControlMessage.Status(ControlFixtures.status())), 3)
        return repository.receive(
            reply(
                start.single(ControlMessage.RoutePolicyRequestMessage::class.java),
                ControlMessage.RoutePolicyPageMessage(ControlFixtures.routePage(listOf(ControlFixtures.rule(1, 1)))),
            ),
            4,
        )
    }

    @Test
    fun sessionStartRequestsCatalogThenStatusThenRoutesOnce() {
        val outbound = repository.onSessionAuthenticated(0).outbound
        // Request ids 1, 2 and 3 go to the catalog, status and route-policy requests, in that
        // order.
        assertEquals(listOf(1L, 2L, 3L), outbound.map { it.requestId.value })
        val catalog = outbound[0].message as ControlMessage.CatalogRequest
        assertEquals(CatalogRequestTarget.ProviderPage(0), catalog.request.target)
        assertNull(catalog.request.knownRevision)
        assertEquals(ControlMessage.StatusRequest, outbound[1].message)
        assertTrue(outbound[2].message is ControlMessage.RoutePolicyRequestMessage)
        // A second authentication in the same session sends nothing more.
        assertEquals(emptyList<ControlEnvelope>(), repository.onSessionAuthenticated(1).outbound)
        // Losing the session lets `loaded` start a fresh load.
        repository.onSessionLost()
        val state = loaded().state
        // The label joins provider, control and choice labels.
        assertEquals("Relay A — City: Oslo", state.catalog?.labelFor(ControlFixtures.selection().toWire()))
        assertEquals(1, state.routePolicy?.rules?.size)
    }

    @Test
    fun applyIsRefusedWithoutSessionOrCatalogAndWhileOneIsOutstanding() {
        // Before authentication, apply fails with TRANSPORT and sends nothing.
        repository.apply(ControlFixtures.selection(), 0).let {
            assertEquals(EgressControlFailureKind.TRANSPORT, it.state.failure?.kind)
            assertTrue(it.outbound.isEmpty())
        }
        repository.onSessionAuthenticated(0)
        // Once authenticated but before the catalog arrives, apply is refused.
        repository.apply(ControlFixtures.selection(), 0).let {
            assertEquals("Wait for the current provider catalog before applying a selection", it.state.failure?.detail)
            assertTrue(it.outbound.isEmpty())
        }
        repository.onSessionLost()
        loaded()
        val sent = repository.apply(ControlFixtures.selection(), 5)
        val request = (sent.outbound.single().message as ControlMessage.ApplySelection).request
        assertEquals(ControlFixtures.revision, request.catalogRevision)
        assertEquals(ControlFixtures.selection().toWire(), request.selection)
        // A second apply is refused while the first has no answer.
        repository.apply(ControlFixtures.selection(), 6).let {
            assertEquals("Wait for the server to finish the current egress request", it.state.failure?.detail)
            assertTrue(it.outbound.isEmpty())
        }
        // The relay's answer clears the outstanding apply and asks for fresh status and routes.
        val answered = repository.receive(
            reply(sent.outbound.single(), ControlMessage.Result(CommandResult(ControlFixtures.revision, CommandOutcome.APPLIED))),
            7,
        )
        assertNull(answered.state.failure)
        assertEquals(CommandOutcome.APPLIED, answered.state.lastCommand?.outcome)
        assertTrue(answered.outbound.any { it.message == ControlMessage.StatusRequest })
        assertTrue(answered.outbound.any { it.message is ControlMessage.RoutePolicyRequestMessage })
    }

    @Test
    fun unansweredRequestsAreResentWithTheirIdsAndAbandonedAfterFourSends() {
        val first = repository.onSessionAuthenticated(0).outbound
        // The clock steps by 2_000_000_000 between ticks; ticks 1 to 3 each resend the same three
        // envelopes unchanged.
        val second = 2_000_000_000L
        for (tick in 1..3) {
            val resent = repository.tick(tick * second).outbound
            assertEquals(first.map { it.requestId }, resent.map { it.requestId })
            assertEquals(first, resent)
        }
        // The fourth tick comes after the initial send plus 3 resends, so the requests are dropped
        // with timeout failures on both the egress and route sides.
        val exhausted = repository.tick(4 * second)
        assertEquals(EgressControlFailureKind.REQUEST_TIMED_OUT, exhausted.state.failure?.kind)
        assertEquals(RouteControlFailureKind.REQUEST_TIMED_OUT, exhausted.state.routeFailure?.kind)
        assertNull(exhausted.state.catalog)
        // Retrying starts a fresh load under new request ids.
        val retried = repository.retry(4 * second).outbound
        assertTrue(retried.isNotEmpty())
        // New ids above 3 keep late answers to the abandoned requests from matching.
        assertTrue(retried.all { it.requestId.value > 3 })
    }

    @Test
    fun staleCatalogAnswersRestartTheLoad() {
        val start = repository.onSessionAuthenticated(0).outbound
        // A STALE_CATALOG result to the catalog request carries the relay's description into the
        // failure and restarts the load from provider page 0 under a new id.
        val stale = repository.receive(
            reply(start[0], ControlMessage.Result(CommandResult(ControlFixtures.revision, CommandOutcome.STALE_CATALOG, WireDescription("Catalog moved")))),
            1,
        )
        assertEquals(EgressControlFailureKind.CATALOG_CHANGED, stale.state.failure?.kind)
        assertEquals("Catalog moved", stale.state.failure?.detail)
        val reload = stale.outbound.single()
        assertNotEquals(start[0].requestId, reload.requestId)
        assertEquals(CatalogRequestTarget.ProviderPage(0), (reload.message as ControlMessage.CatalogRequest).request.target)

        repository.onSessionLost()
        loaded()
        // A STALE_CATALOG answer to an apply also reports CATALOG_CHANGED and requests the catalog
        // again.
        val apply = repository.apply(ControlFixtures.selection(), 5).outbound.single()
        val answered = repository.receive(
            reply(apply, ControlMessage.Result(CommandResult(ControlFixtures.revision, CommandOutcome.STALE_CATALOG))),
            6,
        )
        assertEquals(EgressControlFailureKind.CATALOG_CHANGED, answered.state.failure?.kind)
        assertTrue(answered.outbound.any { it.message is ControlMessage.CatalogRequest })
    }

    @Test
    fun routeMutationsAreGuardedAndTheirResultsReported() {
        // Every mutation here uses the same id of sixteen 9 bytes, matching the result sent back
        // below.
        fun put(base: Long, rule: dev.galsanix.core.RouteRule) =
            RouteRuleMutation(RouteMutationId(ByteArray(16) { 9 }), RoutePolicyRevision(base), RouteRuleOperation.Put(rule))
        repository.onSessionAuthenticated(0)
        // Before the route policy has loaded, a mutation fails as INVALID_POLICY.
        assertEquals(
            RouteControlFailureKind.INVALID_POLICY,
            repository.mutateRoute(put(4, ControlFixtures.rule(2, 2)), 0).state.routeFailure?.kind,
        )
        repository.onSessionLost()
        loaded()
        // Base revision 3 does not match the loaded revision 4, so the mutation fails as
        // STALE_REVISION.
        assertEquals(
            RouteControlFailureKind.STALE_REVISION,
            repository.mutateRoute(put(3, ControlFixtures.rule(2, 2)), 5).state.routeFailure?.kind,
        )
        repository.mutateRoute(put(4, ControlFixtures.rule(2, 1, prefix = 24)), 5).let {
            assertEquals(RouteControlFailureKind.INVALID_RULE, it.state.routeFailure?.kind)
            assertEquals("This destination overlaps Rule 1 (10.1.0.0/16)", it.state.routeFailure?.detail)
            assertTrue(it.outbound.isEmpty())
        }
        val sent = repository.mutateRoute(put(4, ControlFixtures.rule(2, 2)), 6)
        assertNull(sent.state.routeFailure)
        val request = sent.outbound.single()
        assertTrue(request.message is ControlMessage.MutateRouteRule)
        assertEquals(
            "Wait for the server to finish the current route change",
            repository.mutateRoute(put(4, ControlFixtures.rule(3, 3)), 7).state.routeFailure?.detail,
        )
        // A CONFLICT result reports the relay's message, clears the pending mutation and requests
        // the route policy again.
        val conflict = repository.receive(
            reply(
                request,
                ControlMessage.RouteMutationResultMessage(
                    RouteMutationResult(RouteMutationId(ByteArray(16) { 9 }), RoutePolicyRevision(4), RoutePolicyRevision(4), RouteMutationOutcome.CONFLICT, RouteStatusMessage("Overlaps a server rule")),
                ),
            ),
            8,
        )
        assertEquals(RouteControlFailure(RouteControlFailureKind.CONFLICT, "Overlaps a server rule", true), conflict.state.routeFailure)
        assertNull(conflict.state.routeMutation.pending)
        assertTrue(conflict.outbound.single().message is ControlMessage.RoutePolicyRequestMessage)
    }
}
