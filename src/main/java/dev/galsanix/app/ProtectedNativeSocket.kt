/*
 * Opens a connected UDP socket on the given network whose traffic is kept out of the VPN, choosing
 * IPv6 or IPv4 by the peer address.
 */
package dev.galsanix.app

import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import java.net.Inet6Address
import java.net.InetAddress

internal fun openProtectedNativeSocket(
    service: VpnService,
    network: Network,
    address: InetAddress,
    port: Int,
): ParcelFileDescriptor {
    val family = if (address is Inet6Address) OsConstants.AF_INET6 else OsConstants.AF_INET
    val fd = Os.socket(family, OsConstants.SOCK_DGRAM, OsConstants.IPPROTO_UDP)
    val descriptor = try {
        // The duplicate owns the socket from here on, so the raw fd is closed whether or not dup
        // succeeds.
        ParcelFileDescriptor.dup(fd)
    } finally {
        Os.close(fd)
    }
    try {
        // protect exempts the socket from this VPN's own routing; a false result aborts setup.
        if (!service.protect(descriptor.fd)) {
            error("Could not protect native UDP socket")
        }
        network.bindSocket(descriptor.fileDescriptor)
        // Buffer sizes are best effort; failures are ignored.
        listOf(OsConstants.SO_RCVBUF, OsConstants.SO_SNDBUF).forEach { option ->
            runCatching {
                Os.setsockoptInt(
                    descriptor.fileDescriptor,
                    OsConstants.SOL_SOCKET,
                    option,
                    4 * 1024 * 1024,
                )
            }
        }
        // Connecting fixes the peer, so later sends and receives use only this address and port.
        Os.connect(descriptor.fileDescriptor, address, port)
        return descriptor
    } catch (e: Exception) {
        // Closing before rethrowing keeps a failed setup from leaking the descriptor.
        descriptor.close()
        throw e
    }
}
