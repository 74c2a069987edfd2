// Stand-ins for the phone's side of the VPN under Robolectric: the android.system.Os calls the app
// makes (through HostOs, thin JNI to Linux in stubs/native/host_os.c), descriptor-backed
// ParcelFileDescriptors, the VPN interface (a packet socketpair whose other end the host reads and
// writes), protect and setUnderlyingNetworks, Network DNS and socket binding, and two underlying
// networks, Wi-Fi and cellular, reported through ConnectivityManager callbacks.
package dev.galsanix.stubs

import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.InetAddress

/** Linux system calls on raw descriptors; each returns its result or -errno. */
object HostOs {
    init {
        System.loadLibrary("galsanix_host")
    }

    @JvmStatic external fun fdOf(descriptor: FileDescriptor): Int
    @JvmStatic external fun descriptor(fd: Int): FileDescriptor
    @JvmStatic external fun read(fd: Int, buffer: ByteArray, offset: Int, count: Int): Int
    @JvmStatic external fun write(fd: Int, buffer: ByteArray, offset: Int, count: Int): Int
    @JvmStatic external fun poll(fds: IntArray, events: IntArray, revents: IntArray, timeout: Int): Int
    @JvmStatic external fun socket(domain: Int, type: Int, protocol: Int): Int
    @JvmStatic external fun connect(fd: Int, address: ByteArray, port: Int): Int
    @JvmStatic external fun close(fd: Int): Int
    @JvmStatic external fun setsockoptInt(fd: Int, level: Int, option: Int, value: Int): Int
    @JvmStatic external fun dup(fd: Int): Int
    @JvmStatic external fun packetPair(): IntArray?

    /** Throws ErrnoException, as android.system.Os does, for a failed call. */
    fun checked(function: String, result: Int): Int = if (result < 0) throw ErrnoException(function, -result) else result
}

@Implements(Os::class)
class DeviceOs {
    companion object {
        @JvmStatic @Implementation
        fun read(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int) =
            HostOs.checked("read", HostOs.read(HostOs.fdOf(fd), bytes, offset, count))

        @JvmStatic @Implementation
        fun write(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int) =
            HostOs.checked("write", HostOs.write(HostOs.fdOf(fd), bytes, offset, count))

        @JvmStatic @Implementation
        fun poll(fds: Array<StructPollfd>, timeoutMs: Int): Int {
            val revents = IntArray(fds.size)
            val ready = HostOs.poll(
                IntArray(fds.size) { HostOs.fdOf(fds[it].fd) },
                IntArray(fds.size) { fds[it].events.toInt() },
                revents,
                timeoutMs,
            )
            fds.forEachIndexed { index, entry -> entry.revents = revents[index].toShort() }
            return HostOs.checked("poll", ready)
        }

        @JvmStatic @Implementation
        fun socket(domain: Int, type: Int, protocol: Int): FileDescriptor =
            HostOs.descriptor(HostOs.checked("socket", HostOs.socket(domain, type, protocol)))

        @JvmStatic @Implementation
        fun connect(fd: FileDescriptor, address: InetAddress, port: Int) {
            HostOs.checked("connect", HostOs.connect(HostOs.fdOf(fd), address.address, port))
        }

        @JvmStatic @Implementation
        fun close(fd: FileDescriptor) {
            HostOs.checked("close", HostOs.close(HostOs.fdOf(fd)))
        }

        @JvmStatic @Implementation
        fun setsockoptInt(fd: FileDescriptor, level: Int, option: Int, value: Int) {
            HostOs.checked("setsockopt", HostOs.setsockoptInt(HostOs.fdOf(fd), level, option, value))
        }
    }
}

/** A ParcelFileDescriptor that owns a real descriptor number. */
@Implements(ParcelFileDescriptor::class)
class DeviceParcelFileDescriptor {
    private var descriptor: FileDescriptor? = null
    private var closed = false

    @Implementation
    fun __constructor__(fd: FileDescriptor) {
        descriptor = fd
    }

    @Implementation
    fun getFileDescriptor(): FileDescriptor = checkNotNull(descriptor)

    @Implementation
    fun getFd(): Int {
        check(!closed) { "Already closed" }
        return HostOs.fdOf(getFileDescriptor())
    }

    @Implementation
    fun close() {
        if (closed) return
        closed = true
        HostOs.close(HostOs.fdOf(getFileDescriptor()))
    }

    @Implementation
    fun finalize() = Unit

    companion object {
        @JvmStatic @Implementation
        fun dup(orig: FileDescriptor): ParcelFileDescriptor =
            ParcelFileDescriptor(HostOs.descriptor(HostOs.checked("dup", HostOs.dup(HostOs.fdOf(orig)))))
    }
}

/** The VPN interface: establish hands the app one end of a packet socketpair. */
@Implements(VpnService.Builder::class)
class DeviceVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    private val settings = mutableListOf<String>()

    @Implementation
    fun setSession(session: String) = builder.also { settings += "session $session" }

    @Implementation
    fun addAddress(address: String, prefixLength: Int) = builder.also { settings += "address $address/$prefixLength" }

    @Implementation
    fun setMtu(mtu: Int) = builder.also { settings += "mtu $mtu" }

    @Implementation
    fun addDnsServer(address: String) = builder.also { settings += "dns $address" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = builder.also { settings += "route $address/$prefixLength" }

    /**
     * A socketpair opens even for a service that was never prepared, and the recorded settings are
     * not checked. The platform's establish returns null for an unprepared service, and its
     * builder rejects bad addresses and routes.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor = Tun.open(settings.joinToString(", "))
}

/** The host's end of the VPN interface. */
object Tun {
    private var hostFd = -1

    /** The settings of the interface last established. */
    @Volatile
    var settings = ""
        private set

    @Synchronized
    fun open(settings: String): ParcelFileDescriptor {
        val (app, host) = checkNotNull(HostOs.packetPair()) { "socketpair failed" }.toList()
        if (hostFd >= 0) HostOs.close(hostFd)
        hostFd = host
        this.settings = settings
        return ParcelFileDescriptor(HostOs.descriptor(app))
    }

    /** Writes one IPv4 packet into the interface, as an app on the phone would send it. */
    @Synchronized
    fun send(packet: ByteArray) {
        check(hostFd >= 0) { "No VPN interface is established" }
        HostOs.checked("write", HostOs.write(hostFd, packet, 0, packet.size))
    }

    /** Takes the packets the app has written to the interface since the last call. */
    @Synchronized
    fun read(): List<ByteArray> {
        if (hostFd < 0) return emptyList()
        val buffer = ByteArray(65_536)
        return generateSequence { HostOs.read(hostFd, buffer, 0, buffer.size).takeIf { it > 0 }?.let { buffer.copyOf(it) } }.toList()
    }
}

@Implements(VpnService::class)
class DeviceVpnService : ShadowVpnService() {
    /**
     * Always returns true and does nothing, whereas the platform's protect keeps the socket's
     * traffic out of the VPN.
     */
    @Implementation
    fun protect(socket: DatagramSocket): Boolean = true

    @Implementation
    fun protect(fd: Int): Boolean = true

    @Implementation
    fun setUnderlyingNetworks(networks: Array<Network>?): Boolean {
        // Only records the list. The platform also derives the VPN network's reported capabilities
        // from it, and this stub does not.
        underlying = networks?.toList().orEmpty()
        return true
    }

    companion object {
        /** The networks the service last said it runs over. */
        @Volatile
        var underlying: List<Network> = emptyList()
    }
}

@Implements(Network::class)
class DeviceNetwork : ShadowNetwork() {
    /**
     * Resolves with the host's resolver, not through this network as the platform's
     * Network.getAllByName does.
     */
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}

@Implements(ConnectivityManager::class)
class DeviceConnectivity : ShadowConnectivityManager() {
    @Implementation
    override fun requestNetwork(request: NetworkRequest, callback: NetworkCallback, handler: Handler) {
        super.requestNetwork(request, callback, handler)
        synchronized(Networks) { Networks.requests[callback] = request to handler }
        Networks.announce(callback)
    }

    @Implementation
    override fun unregisterNetworkCallback(callback: NetworkCallback) {
        super.unregisterNetworkCallback(callback)
        synchronized(Networks) { Networks.requests.remove(callback) }
    }
}

/** The phone's Wi-Fi and cellular networks, each up or down. */
object Networks {
    internal val requests = mutableMapOf<NetworkCallback, Pair<NetworkRequest, Handler>>()
    private val transports = mapOf("wifi" to NetworkCapabilities.TRANSPORT_WIFI, "cellular" to NetworkCapabilities.TRANSPORT_CELLULAR)
    private val networks = mapOf("wifi" to ShadowNetwork.newInstance(100), "cellular" to ShadowNetwork.newInstance(101))
    private val up = mutableSetOf<String>()

    private fun connectivity() =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))

    fun network(name: String): Network = networks.getValue(name)

    /** Both networks up, nothing else. */
    @Synchronized
    fun setUp() {
        requests.clear()
        up.clear()
        connectivity().clearAllNetworks()
        transports.keys.forEach { set(it, true) }
    }

    @Synchronized
    fun set(name: String, isUp: Boolean) {
        val network = networks[name] ?: error("No network named $name")
        if (isUp) {
            up += name
            val type = if (name == "wifi") ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
            connectivity().addNetwork(
                network,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED),
            )
            connectivity().setNetworkCapabilities(network, capabilities(name))
            requests.keys.toList().forEach(::announce)
        } else {
            up -= name
            connectivity().removeNetwork(network)
            requests.forEach { (callback, registration) ->
                val (request, handler) = registration
                if (request.hasTransport(transports.getValue(name))) handler.post { callback.onLost(network) }
            }
        }
    }

    /** Tells [callback] about each up network its request asks for. */
    @Synchronized
    internal fun announce(callback: NetworkCallback) {
        val (request, handler) = requests[callback] ?: return
        up.filter { request.hasTransport(transports.getValue(it)) }.forEach { name ->
            val network = networks.getValue(name)
            val capabilities = capabilities(name)
            // Only onAvailable, onCapabilitiesChanged and onBlockedStatusChanged are sent. The
            // platform also calls onLinkPropertiesChanged before the blocked status.
            handler.post {
                callback.onAvailable(network)
                callback.onCapabilitiesChanged(network, capabilities)
                callback.onBlockedStatusChanged(network, false)
            }
        }
    }

    private fun capabilities(name: String): NetworkCapabilities = ShadowNetworkCapabilities.newInstance().also {
        val shadow = shadowOf(it)
        shadow.addTransportType(transports.getValue(name))
        listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
        ).forEach(shadow::addCapability)
        shadow.setLinkUpstreamBandwidthKbps(if (name == "wifi") 50_000 else 20_000)
        shadow.setLinkDownstreamBandwidthKbps(if (name == "wifi") 100_000 else 40_000)
    }
}
