package dev.galsanix.app

import dev.galsanix.core.Hex

/** The exact length of a hexadecimal relay pre-shared key. */
private const val PRE_SHARED_KEY_HEX_LENGTH = 64

/**
 * Converts the proposed relay fields into a [TunnelConfig].
 *
 * When no key is entered, a copy of [storedMasterKey] is used so an existing configuration remains
 * saveable without retyping the secret.
 */
internal fun RelayDraft.validate(
    storedMasterKey: ByteArray? = null,
    pathPolicy: PathPolicy = PathPolicy.ALL,
): TunnelConfig {
    val trimmedHost = host.trim()
    require(trimmedHost.isNotEmpty()) { "Enter the relay host or IP address" }

    val trimmedPort = port.trim()
    // Blank, non-numeric and out-of-Int-range input all give null here, which fails with the same
    // message as a bad range.
    val parsedPort = requireNotNull(trimmedPort.toIntOrNull()) { "Enter a UDP port from 1 to 65535" }
    require(parsedPort in 1..65535) { "Enter a UDP port from 1 to 65535" }

    val trimmedKeyHex = keyHex.trim()
    val masterKey = if (trimmedKeyHex.isEmpty()) {
        requireNotNull(storedMasterKey) { "Enter a 64-character hexadecimal pre-shared key" }
        // Copied so the returned config never shares the caller's stored array.
        storedMasterKey.copyOf()
    } else {
        require(trimmedKeyHex.length == PRE_SHARED_KEY_HEX_LENGTH) {
            "Enter a 64-character hexadecimal pre-shared key"
        }
        // Checked before decoding, so Hex.decode only sees 64 hex characters, which yield 32
        // bytes.
        require(trimmedKeyHex.all(Char::isHexDigit)) { "Use only 0-9 and A-F in the pre-shared key" }
        Hex.decode(trimmedKeyHex)
    }
    return TunnelConfig(
        relayHost = trimmedHost,
        relayPort = parsedPort,
        masterKey = masterKey,
        pathPolicy = pathPolicy,
    )
}

/** Accepts ASCII digits plus lower- and upper-case hexadecimal letters. */
private fun Char.isHexDigit(): Boolean =
    this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'
