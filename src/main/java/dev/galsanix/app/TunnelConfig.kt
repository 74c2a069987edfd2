/*
 * Holds the relay endpoint, a 32-byte pre-shared key and a path policy, and rejects invalid values
 * at construction; companion constants fix the VPN address, prefix, MTU and DNS.
 */
package dev.galsanix.app

data class TunnelConfig(
    val relayHost: String,
    val relayPort: Int,
    val masterKey: ByteArray,
    val pathPolicy: PathPolicy = PathPolicy.ALL,
) {
    init {
        require(relayHost.isNotBlank()) { "Relay host is required" }
        require(relayPort in 1..65535) { "Relay port is invalid" }
        require(masterKey.size == 32) { "The pre-shared key must be 32 bytes" }
    }

    companion object {
        const val VPN_ADDRESS = "10.77.0.2"
        const val VPN_PREFIX_LENGTH = 24
        const val VPN_MTU = 1_100
        const val DNS_SERVER = "1.1.1.1"
    }
}
