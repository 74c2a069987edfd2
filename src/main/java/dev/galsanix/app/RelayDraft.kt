/*
 * Holds relay host, port and keyHex as strings.
 */
package dev.galsanix.app

data class RelayDraft(
    val host: String,
    val port: String,
    val keyHex: String,
)
