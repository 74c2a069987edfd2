// The start: runs GalsaNix under Robolectric with the stand-ins of stubs/, plays a file of user
// actions (one a line) and prints the screen's visible text after each. Started by stubs/start.
package dev.galsanix.stubs

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import dev.galsanix.app.GalsaNixActivity
import dev.galsanix.core.Hex
import dev.galsanix.stubs.relay.Relay
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/** The device around the app: its keystore, the VPN consent dialog, and the notification shade. */
object Device {
    fun setUp() {
        AndroidKeyStoreProvider.install()
        Networks.setUp()
        // Until the user allows it, VpnService.prepare asks for consent.
        ShadowVpnService.setPrepareResult(Intent("com.android.vpndialogs.ConfirmDialog"))
    }

    /** Answers the VPN consent dialog the activity opened. */
    fun answerVpnPermission(activity: Activity, allow: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("No VPN permission request is showing")
        if (allow) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(request.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    private fun notifications() =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

    fun notificationText(): String = notifications().joinToString("\n") { notification ->
        val extras = notification.extras
        listOfNotNull(
            extras.getCharSequence("android.title"),
            extras.getCharSequence("android.text"),
            notification.actions?.joinToString(" ") { "[${it.title}]" },
        ).joinToString("\n")
    }

    /** Sends the notification action titled [title]; false when no notification has one. */
    fun tapNotificationAction(title: String): Boolean {
        val action = notifications().flatMap { it.actions?.toList().orEmpty() }.firstOrNull { it.title.toString() == title }
        action?.actionIntent?.send()
        return action != null
    }

    /** Runs the main thread's due work, then lets [millis] pass on its clock and in real time. */
    fun settle(millis: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        var left = millis
        while (left > 0) {
            val step = minOf(left, 100L)
            Thread.sleep(step)
            looper.idleFor(Duration.ofMillis(step))
            ServiceHost.reap()
            left -= step
        }
        ServiceHost.reap()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class HostSession {
    @Test
    fun play() {
        Device.setUp()
        val controller = Robolectric.buildActivity(GalsaNixActivity::class.java).setup()
        val screen = Screen(controller.get())
        Device.settle()
        print(screen)
        for (line in File(System.getProperty("galsanix.actions")).readLines().map(String::trim)) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("\n> $line")
            runCatching { perform(line, controller.get(), screen) }.onFailure { println("! ${it.message}") }
            Device.settle()
            print(screen)
        }
        controller.pause().stop().destroy()
        ServiceHost.reset()
        Device.settle()
    }

    private fun perform(line: String, activity: Activity, screen: Screen) {
        val command = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (command) {
            "tap" -> runCatching { screen.tap(rest) }.onFailure { if (!Device.tapNotificationAction(rest)) throw it }
            "type" -> {
                val quoted = rest.startsWith('"')
                val field = if (quoted) rest.drop(1).substringBefore('"') else rest.substringBefore(' ')
                val text = (if (quoted) rest.drop(1).substringAfter('"') else rest.substringAfter(' ', "")).trim()
                screen.type(field, text)
            }
            "wait" -> Device.settle((rest.toDouble() * 1_000).toLong())
            "back" -> if (!screen.back()) activity.onBackPressed()
            "screenshot" -> screen.screenshot(File(rest)).also { println("(wrote $rest)") }
            "vpn-permission" -> Device.answerVpnPermission(activity, rest == "allow")
            "network" -> Networks.set(rest.substringBefore(' '), rest.substringAfter(' ') == "up")
            "tun-send" -> Tun.send(Hex.decode(rest))
            "tun-read" -> println(Tun.read().joinToString("\n") { "tun: ${Hex.encode(it)}" }.ifEmpty { "tun: (nothing)" })
            else -> error("Unknown action: $line")
        }
    }

    private var clip: CharSequence? = null

    private fun print(screen: Screen) {
        println(screen.visibleText())
        Device.notificationText().takeIf { it.isNotEmpty() }?.let { println("--- notification ---\n$it") }
        val copied = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
            .primaryClip?.getItemAt(0)?.text
        if (copied != null && copied != clip) println("--- clipboard ---\n$copied")
        clip = copied
    }
}

fun main(args: Array<String>) {
    val options = args.dropLast(1).chunked(2).associate { it.first() to it.getOrElse(1) { "" } }
    val actions = args.lastOrNull()?.takeUnless { it.startsWith("--") } ?: run {
        System.err.println("usage: stubs/start [--relay-key HEX] [--relay-port PORT] [--relay-catalog FILE] ACTIONS_FILE")
        exitProcess(2)
    }
    System.setProperty("galsanix.actions", File(actions).absolutePath)
    val relay = Relay(
        Hex.decode(options["--relay-key"] ?: "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff"),
        options["--relay-port"]?.toInt() ?: 4433,
        File(options["--relay-catalog"] ?: "stubs/relay/catalog.txt"),
    ).start()
    println("Relay stand-in on 127.0.0.1:${relay.port}")
    val result = JUnitCore().run(HostSession::class.java)
    relay.close()
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
