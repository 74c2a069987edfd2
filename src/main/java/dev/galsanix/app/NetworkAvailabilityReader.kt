/*
 * Classifies Wi-Fi and cellular availability from the capabilities of every network that
 * ConnectivityManager lists, and returns both results together as UnderlyingPaths.
 */
package dev.galsanix.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

class NetworkAvailabilityReader(context: Context) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!

    fun read(): UnderlyingPaths {
        // Networks whose capabilities lookup returns null are dropped by mapNotNull, so they count
        // toward neither transport.
        val capabilities = connectivity.allNetworks.mapNotNull(connectivity::getNetworkCapabilities)
        return UnderlyingPaths(
            wifi = capabilities.availabilityFor(NetworkCapabilities.TRANSPORT_WIFI),
            cellular = capabilities.availabilityFor(NetworkCapabilities.TRANSPORT_CELLULAR),
        )
    }
}

// Non-VPN networks of the given transport; validated means usable internet without a captive portal.
internal fun List<NetworkCapabilities>.availabilityFor(transport: Int): PathAvailability {
    val candidates = filter {
        it.hasTransport(transport) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    }
    // With no non-VPN network of this transport the result is UNAVAILABLE; the NOT_VPN filter
    // keeps VPN networks from counting as a path.
    if (candidates.isEmpty()) return PathAvailability.UNAVAILABLE
    // One qualifying candidate is enough for VALIDATED. For example, a single Wi-Fi network that
    // has INTERNET but is still behind a captive portal gives LIMITED.
    return if (candidates.any {
            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                !it.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
        }) {
        PathAvailability.VALIDATED
    } else {
        PathAvailability.LIMITED
    }
}
