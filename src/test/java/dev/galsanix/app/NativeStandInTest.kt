package dev.galsanix.app

import dev.galsanix.app.runtime.GalsaNixRuntimeGateway
import dev.galsanix.app.storage.AndroidTunnelSettingsStore
import dev.galsanix.core.ControlEnvelope
import dev.galsanix.core.ControlMessage
import dev.galsanix.core.ControlProtocol
import dev.galsanix.core.ControlRequestId
import dev.galsanix.stubs.Device
import dev.galsanix.stubs.ServiceHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class NativeStandInTest {
    @Before
    fun setUp() = Device.setUp()

    @After
    fun tearDown() = ServiceHost.reset()

    @Test
    fun cryptoComparisonAcceptsBothEnginesAndRefusesAMismatchedWorkload() {
        val config = NativeBenchmarkConfig(packetBytes = 1_100, iterations = 200)
        val result = compareCrypto(config, { GalsaNixCryptoBenchmark.measure(it) }, NativeWireGuardBenchmark::measure)
        assertEquals(result.galsaNix.checksum, result.gotatun.checksum)
        val mismatch = assertThrows(IllegalStateException::class.java) {
            compareCrypto(config, { GalsaNixCryptoBenchmark.measure(it) }) { NativeWireGuardBenchmark.measure(it.copy(packetBytes = 1_000)) }
        }
        assertEquals("Benchmark workloads did not match", mismatch.message)
    }

    @Test
    fun nativeEventsDecodeByKindAndRefuseMalformedRecords() {
        fun event(type: Int, session: Long, tail: ByteArray = ByteArray(0)) =
            ByteBuffer.allocate(9 + tail.size).put(type.toByte()).putLong(session).put(tail).array()
        assertEquals(NativeEvent.Ready(5), decodeNativeEvent(event(1, 5)))
        assertEquals(NativeEvent.Lost(5), decodeNativeEvent(event(2, 5)))
        assertEquals(NativeEvent.Failed(5, "socket gone"), decodeNativeEvent(event(4, 5, "socket gone".toByteArray())))
        val status = ControlEnvelope(ControlRequestId(9), ControlMessage.Status(ControlFixtures.status()))
        val payload = ControlProtocol.encode(status).payload
        assertEquals(
            NativeEvent.Control(5, status),
            decodeNativeEvent(event(3, 5, ByteBuffer.allocate(8 + payload.size).putLong(9).put(payload).array())),
        )
        listOf(event(1, 0), event(1, 5, byteArrayOf(0)), ByteArray(8), event(3, 5, ByteArray(4))).forEach { malformed ->
            assertThrows(IllegalArgumentException::class.java) { decodeNativeEvent(malformed) }
        }
        assertThrows(IllegalStateException::class.java) { decodeNativeEvent(event(7, 5)) }
        // A request sent by the client is refused in the server's direction.
        val request = ControlProtocol.encode(ControlEnvelope(ControlRequestId(9), ControlMessage.StatusRequest)).payload
        assertThrows(IllegalArgumentException::class.java) {
            decodeNativeEvent(event(3, 5, ByteBuffer.allocate(8 + request.size).putLong(9).put(request).array()))
        }
    }

    @Test
    fun theNativePipelineAttachesEachPathToTheStandIn() {
        val context = RuntimeEnvironment.getApplication()
        AndroidTunnelSettingsStore(context).saveNativePipeline(true)
        val gateway = GalsaNixRuntimeGateway(context)
        gateway.start(TunnelConfig("127.0.0.1", 9, ByteArray(32) { 7 }, PathPolicy.ALL)).getOrThrow()
        repeat(50) { if (BondVpnService.diagnostics().activePaths < 2) Device.settle(100) }
        val snapshot = BondVpnService.diagnostics()
        assertEquals(2L, snapshot.activePaths)
        assertTrue(snapshot.events.any { it.endsWith("Native WIFI socket attached") })
        assertTrue(snapshot.events.any { it.endsWith("Native CELLULAR socket attached") })
        assertTrue(diagnosticReport(snapshot).contains("Packet engine: Rust (experimental)"))
        gateway.stop()
        Device.settle()
        assertFalse(BondVpnService.isRunning)
    }
}
