// Stand-in for the system's service manager under Robolectric, which only records started
// services: startService and startForegroundService parcel the intent as the system does, then
// deliver it on the main thread to one running instance of the service, created on first use and
// destroyed once it stops itself.
package dev.galsanix.stubs

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

@Implements(className = ShadowContextImpl.CLASS_NAME)
class ServiceHost : ShadowContextImpl() {
    @Implementation
    override fun startService(service: Intent): ComponentName? = post(service)

    @Implementation
    override fun startForegroundService(service: Intent): ComponentName? = post(service)

    private fun post(service: Intent): ComponentName? {
        val copy = parcelled(service)
        Handler(Looper.getMainLooper()).post { deliver(copy) }
        return service.component
    }

    companion object {
        private val running = linkedMapOf<String, ServiceController<out Service>>()
        private var startId = 0

        /** The running instance of [type], if any. */
        fun <T : Service> running(type: Class<T>): T? = running[type.name]?.get()?.let(type::cast)

        /** Destroys services that stopped themselves since the last call. */
        fun reap() {
            running.entries.removeIf { (_, controller) ->
                shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
            }
        }

        /** Destroys every running service, as the system does when the app's process ends. */
        fun reset() {
            running.values.forEach { runCatching { it.destroy() } }
            running.clear()
        }

        private fun deliver(intent: Intent) {
            val name = intent.component?.className ?: return
            @Suppress("UNCHECKED_CAST")
            val controller = running.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
            reap()
        }

        private fun parcelled(intent: Intent): Intent {
            val parcel = Parcel.obtain()
            try {
                intent.writeToParcel(parcel, 0)
                parcel.setDataPosition(0)
                return Intent.CREATOR.createFromParcel(parcel)
            } finally {
                parcel.recycle()
            }
        }
    }
}
