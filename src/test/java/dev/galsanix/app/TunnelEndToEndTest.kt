package dev.galsanix.app

import dev.galsanix.app.runtime.GalsaNixRuntimeGateway
import dev.galsanix.core.CommandOutcome
import dev.galsanix.core.Hex
import dev.galsanix.core.RoutePolicyRevision
import dev.galsanix.core.WireId
import dev.galsanix.stubs.Device
import dev.galsanix.stubs.DeviceVpnService
import dev.galsanix.stubs.Networks
import dev.galsanix.stubs.ServiceHost
import dev.galsanix.stubs.Tun
import dev.galsanix.stubs.relay.Relay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TunnelEndToEndTest {
    private val key = Hex.decode("00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff")
    private val echoRequest = "45000024000100004001663c0a4d00020a4d00010800470f1234000167616c73616e6978"
    private val echoReply = "45000024000100004001663c0a4d00010a4d000200004f0f1234000167616c73616e6978"
    private lateinit var relay: Relay
    private val gateway by lazy { GalsaNixRuntimeGateway(RuntimeEnvironment.getApplication()) }

    @Before
    fun setUp() {
        Device.setUp()
        relay = Relay(key, 0, File("stubs/relay/catalog.txt")).start()
    }

    @After
    fun tearDown() {
        ServiceHost.reset()
        relay.close()
    }

    private fun awaitUntil(what: String, condition: () -> Boolean) {
        repeat(100) {
            if (condition()) return
            Device.settle(100)
        }
        error("Timed out waiting for $what: ${BondVpnService.egressState()}")
    }

    private fun startTunnel() {
        gateway.start(TunnelConfig("127.0.0.1", relay.port, key.copyOf(), PathPolicy.ALL)).getOrThrow()
        awaitUntil("the relay's catalog and routes") {
            BondVpnService.egressState().let { it.catalog != null && it.status != null && it.routePolicy != null }
        }
    }

    private fun ping() {
        Tun.send(Hex.decode(echoRequest))
        val received = mutableListOf<String>()
        awaitUntil("the echo reply") { received.addAll(Tun.read().map(Hex::encode)); echoReply in received }
    }

    @Test
    fun tunnelCarriesAPacketBothWaysAndAppliesAnEgressChoice() {
        startTunnel()
        assertEquals("session GalsaNix, address 10.77.0.2/24, mtu 1100, dns 1.1.1.1, route 0.0.0.0/0", Tun.settings)
        assertEquals(listOf(Networks.network("wifi"), Networks.network("cellular")), DeviceVpnService.underlying)
        ping()

        val oslo = EgressSelection(WireId("nordic"), listOf(EgressSelectedChoice(WireId("city"), WireId("oslo"))))
        gateway.applyEgress(oslo)
        awaitUntil("the applied choice") {
            BondVpnService.egressState().let { it.lastCommand?.outcome == CommandOutcome.APPLIED && it.status?.applied == oslo.toWire() }
        }
        assertEquals(oslo.toWire(), relay.appliedSelection)

        Device.tapNotificationAction("Stop")
        Device.settle()
        assertFalse(BondVpnService.isRunning)
        assertEquals(null, ServiceHost.running(BondVpnService::class.java))
    }

    @Test
    fun switchingWifiOffLeavesTrafficOnCellular() {
        startTunnel()
        gateway.updatePathPolicy(PathPolicy(wifiEnabled = false, cellularEnabled = true))
        awaitUntil("cellular alone") { DeviceVpnService.underlying == listOf(Networks.network("cellular")) }
        ping()
    }

    @Test
    fun aRouteTheRelayRefusesShowsItsReason() {
        startTunnel()
        val loopback = (Ipv4RoutePrefix.parse("127.0.0.0/8") as Ipv4PrefixParseResult.Valid).prefix
        gateway.saveRoute(RouteRuleDraft(RoutePolicyRevision(1), null, "Loopback", loopback, WireId("direct"), true))
        awaitUntil("the relay's answer") { BondVpnService.egressState().routeFailure != null }
        assertEquals(
            RouteControlFailure(RouteControlFailureKind.INVALID_RULE, "A route cannot cover the relay's own address", false),
            BondVpnService.egressState().routeFailure,
        )
        assertEquals(emptyList<Any>(), BondVpnService.egressState().routePolicy?.rules)
    }
}
