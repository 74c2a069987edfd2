package dev.galsanix.app

import dev.galsanix.core.EgressHealth
import dev.galsanix.core.EgressLifecycle
import dev.galsanix.core.PathKind
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PresentationTest {
    private fun headline(status: dev.galsanix.core.EgressStatus?, authenticated: Boolean = true, receivedAt: Long = 0, now: Long = 1) =
        EgressPresenter.present(
            EgressUiState.disconnected().copy(sessionAuthenticated = authenticated, status = status, statusReceivedAtNanos = receivedAt),
            now,
        ).headline

    @Test
    fun presenterHeadlinesFollowTheirPrecedence() {
        val healthy = ControlFixtures.status()
        assertEquals(EgressHeadline.STATUS_UNAVAILABLE, headline(healthy, authenticated = false))
        assertEquals(EgressHeadline.CHECKING_SERVER, headline(null))
        assertEquals(EgressHeadline.STATUS_OUT_OF_DATE, headline(healthy, now = 15_000_000_000L))
        assertEquals(
            EgressHeadline.FORWARDING_CLOSED,
            headline(ControlFixtures.status(lifecycle = EgressLifecycle.FAILED, forwardingClosed = true)),
        )
        assertEquals(EgressHeadline.FAILED, headline(ControlFixtures.status(lifecycle = EgressLifecycle.FAILED, health = EgressHealth.UNUSABLE)))
        assertEquals(EgressHeadline.ROUTING_NOT_READY, headline(ControlFixtures.status(applied = false)))
        assertEquals(EgressHeadline.DEGRADED, headline(ControlFixtures.status(lifecycle = EgressLifecycle.SWITCHING, health = EgressHealth.DEGRADED)))
        assertEquals(EgressHeadline.CHANGING, headline(ControlFixtures.status(lifecycle = EgressLifecycle.SWITCHING)))
        assertEquals(EgressHeadline.NOT_VERIFIED, headline(ControlFixtures.status(health = EgressHealth.UNKNOWN)))
        assertEquals(EgressHeadline.HEALTHY, headline(healthy))
    }

    @Test
    fun relayDraftValidationNamesTheFirstBadField() {
        fun message(draft: RelayDraft, stored: ByteArray? = null) =
            assertThrows(IllegalArgumentException::class.java) { draft.validate(stored) }.message
        val key = "00112233445566778899aabbccddeeff00112233445566778899AABBCCDDEEFF"
        assertEquals("Enter the relay host or IP address", message(RelayDraft(" ", "4433", key)))
        assertEquals("Enter a UDP port from 1 to 65535", message(RelayDraft("relay", "65536", key)))
        assertEquals("Enter a UDP port from 1 to 65535", message(RelayDraft("relay", "udp", key)))
        assertEquals("Enter a 64-character hexadecimal pre-shared key", message(RelayDraft("relay", "4433", "abcd")))
        assertEquals("Enter a 64-character hexadecimal pre-shared key", message(RelayDraft("relay", "4433", "")))
        assertEquals("Use only 0-9 and A-F in the pre-shared key", message(RelayDraft("relay", "4433", "g" + key.drop(1))))
        val config = RelayDraft(" relay.example ", "4433", key).validate(pathPolicy = PathPolicy(true, false))
        assertEquals("relay.example", config.relayHost)
        assertEquals(4433, config.relayPort)
        assertEquals(0xff.toByte(), config.masterKey.last())
        assertFalse(config.pathPolicy.allows(PathKind.CELLULAR))
        val stored = ByteArray(32) { 5 }
        val kept = RelayDraft("relay", "1", "").validate(stored)
        assertArrayEquals(stored, kept.masterKey)
        assertFalse(stored === kept.masterKey)
    }

    @Test
    fun routePrefixesParseToTheirCanonicalForm() {
        fun valid(input: String) = Ipv4RoutePrefix.parse(input) as Ipv4PrefixParseResult.Valid
        fun error(input: String) = (Ipv4RoutePrefix.parse(input) as Ipv4PrefixParseResult.Invalid).error
        assertEquals("10.0.0.0/8", valid("10.0.0.0/8").prefix.canonical)
        assertTrue(valid(" 10.0.0.0/8 ").inputWasCanonical)
        valid("10.1.2.3/8").let {
            assertEquals("10.0.0.0/8", it.prefix.canonical)
            assertFalse(it.inputWasCanonical)
        }
        valid("192.0.2.7").let {
            assertEquals("192.0.2.7/32", it.prefix.canonical)
            assertTrue(it.inputWasCanonical)
        }
        assertFalse(valid("010.0.0.0/8").inputWasCanonical)
        assertEquals(Ipv4PrefixError.EMPTY, error("  "))
        assertEquals(Ipv4PrefixError.INVALID_ADDRESS, error("10.0.0/8"))
        assertEquals(Ipv4PrefixError.INVALID_ADDRESS, error("10.0.0.256/8"))
        assertEquals(Ipv4PrefixError.INVALID_PREFIX, error("10.0.0.0/0"))
        assertEquals(Ipv4PrefixError.INVALID_PREFIX, error("10.0.0.0/33"))
        assertTrue(valid("10.0.0.0/8").prefix.overlaps(valid("10.9.0.0/16").prefix))
        assertFalse(valid("10.0.0.0/8").prefix.overlaps(valid("11.0.0.0/8").prefix))
        assertArrayEquals(byteArrayOf(10, 9, 0, 0), valid("10.9.0.0/16").prefix.addressBytes())
    }

    @Test
    fun ratesNeedTwoSamplesOfOneRunWithGrowingCounters() {
        val diagnostics = TunnelDiagnostics()
        val before = TunnelRateSample(diagnostics.snapshot(), 1_000_000_000L)
        assertNull(tunnelRates(null, before))
        diagnostics.delivered(1_250_000)
        diagnostics.uploaded(250_000)
        val after = TunnelRateSample(diagnostics.snapshot(), 2_000_000_000L)
        assertEquals(TunnelRates(downloadMbps = 10.0, uploadMbps = 2.0), tunnelRates(before, after))
        assertNull(tunnelRates(before, after.copy(nowNanos = before.nowNanos)))
        assertNull(tunnelRates(after, before.copy(nowNanos = 3_000_000_000L)))
        val otherRun = TunnelRateSample(TunnelDiagnostics().snapshot(), 3_000_000_000L)
        assertNull(tunnelRates(after, otherRun))
    }

    @Test
    fun reportDescribesTheEngineThatProducedTheSnapshot() {
        val diagnostics = TunnelDiagnostics()
        diagnostics.datagram(PathKind.WIFI, 120)
        diagnostics.delivered(84)
        diagnostics.event(5, "Engine started")
        val kotlin = diagnosticReport(diagnostics.snapshot())
        assertTrue(kotlin.contains("Packet engine: Kotlin"))
        assertTrue(kotlin.contains("UDP received: Wi-Fi 1, mobile 0"))
        assertTrue(kotlin.contains("Inner bytes received/delivered: 0/84"))
        assertTrue(kotlin.contains("Reorder buffer: 0"))
        assertTrue(kotlin.endsWith("Recovery history (device elapsed time):\n5 ms: Engine started\n"))

        val counters = LongArray(34).also {
            it[6] = 300
            it[7] = 700
            it[8] = 9
            it[23] = 4
        }
        diagnostics.nativeSnapshot = NativeCounters(counters).snapshot(this)
        val native = diagnosticReport(diagnostics.snapshot())
        assertTrue(native.contains("Packet engine: Rust (experimental)"))
        assertTrue(native.contains("Inner bytes received/delivered: 0/700"))
        assertTrue(native.contains("Upload inner bytes offered/socket accepted: 300/0"))
        assertTrue(native.contains("Packets delivered: 9"))
        assertTrue(native.contains("Single-path immediate packets: 4"))
        assertFalse(native.contains("Reorder buffer"))
        assertTrue(native.endsWith("5 ms: Engine started\n"))
    }
}
