/*
 * UI tests that drive GalsaNixActivity under Robolectric, tapping and typing by visible label
 * through Screen. Device prepares the environment, answers VPN permission prompts and settles
 * queued work, and ServiceHost is reset after each test. The tests check three things: saving the
 * relay keeps the key out of plain preferences, a refused VPN permission is shown until a later
 * start succeeds, and each tab opens its page.
 */
package dev.galsanix.app

import android.content.Context
import dev.galsanix.app.storage.AndroidTunnelSettingsStore
import dev.galsanix.core.Hex
import dev.galsanix.stubs.Device
import dev.galsanix.stubs.Screen
import dev.galsanix.stubs.ServiceHost
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardScreenTest {
    /**
     * The hex key typed into the pre-shared key field. The save test checks that neither this text
     * nor the base64 of its bytes appears in preferences.
     */
    private val key = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff"
    /**
     * The activity is created lazily, on first use inside a test body, so `Device.setUp` has
     * already run.
     */
    private val activity by lazy { Robolectric.buildActivity(GalsaNixActivity::class.java).setup().get() }
    private val screen by lazy { Screen(activity) }

    @Before
    fun setUp() = Device.setUp()

    @After
    fun tearDown() = ServiceHost.reset()

    private fun saveRelay(host: String) {
        screen.tap("Setup")
        screen.type("Relay host", host)
        screen.type("UDP port", "4433")
        screen.type("Pre-shared key", key)
        screen.tap("Save and return to Link")
        // Lets posted work and the dashboard refresh finish before the test reads the screen.
        Device.settle()
    }

    @Test
    fun savingTheRelayStoresTheKeyOnlyAsCiphertext() {
        saveRelay("relay.example")
        assertTrue(screen.visibleText().contains("relay.example:4433\nKey stored in the Android Keystore"))
        // Reads the raw preferences file. All values are joined into one string, so the checks
        // below search every stored entry.
        val saved = activity.getSharedPreferences("galsanix_endpoint", Context.MODE_PRIVATE).all
        assertEquals("relay.example", saved["relay_host"])
        val stored = saved.values.joinToString()
        assertFalse(stored.contains(key, ignoreCase = true))
        assertFalse(stored.contains(android.util.Base64.encodeToString(Hex.decode(key), android.util.Base64.NO_WRAP)))
        // The store still decrypts the saved key back to the same bytes.
        assertArrayEquals(Hex.decode(key), AndroidTunnelSettingsStore(activity).loadMasterKey())

        // A blank host fails validation, the error is shown, and the earlier host stays saved.
        saveRelay(" ")
        assertTrue(screen.visibleText().contains("Relay settings not saved: Enter the relay host or IP address"))
        assertEquals("relay.example", AndroidTunnelSettingsStore(activity).loadSettings().relayHost)
    }

    @Test
    fun aRefusedVpnPermissionIsShownUntilALaterStartGetsThrough() {
        saveRelay("127.0.0.1")
        screen.tap("Start GalsaNix")
        Device.answerVpnPermission(activity, allow = false)
        Device.settle()
        assertTrue(screen.visibleText().contains("VPN permission was not granted."))
        // The service's companion flag shows that no tunnel started after the refusal.
        assertFalse(BondVpnService.isRunning)

        screen.tap("Start GalsaNix")
        Device.answerVpnPermission(activity, allow = true)
        Device.settle()
        assertTrue(BondVpnService.isRunning)
        assertFalse(screen.visibleText().contains("VPN permission was not granted."))
    }

    @Test
    fun eachTabOpensItsPage() {
        assertTrue(screen.visibleText().contains("Overview"))
        screen.tap("Setup")
        screen.visibleText().let {
            assertTrue(it.contains("Enter the relay you run"))
            assertFalse(it.contains("Overview"))
        }
        screen.tap("Egress")
        screen.visibleText().let {
            assertTrue(it.contains("Server egress\nChoose where the relay sends"))
            assertTrue(it.contains("Status unavailable"))
        }
        screen.tap("Link")
        // The connection details page is opened from the Link tab.
        screen.tap("Connection details")
        screen.visibleText().let {
            assertTrue(it.contains("Stage timing"))
            assertTrue(it.contains("Run crypto comparison"))
        }
        screen.tap("Back to Link")
        assertTrue(screen.visibleText().contains("Overview"))
    }
}
