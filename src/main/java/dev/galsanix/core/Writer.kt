/*
 * Builds a control payload by appending big-endian fields to one in-memory buffer. Callers write
 * fields in the order the reader expects, then call finish to get the bytes. Strings carry a
 * two-byte length prefix, and optional fields reuse one presence-byte scheme. Every size limit is
 * enforced by throwing ControlProtocolException.
 */
package dev.galsanix.core

import java.io.ByteArrayOutputStream

internal class Writer {
    /**
     * Shared by every write method; 128 is only the starting capacity, since the stream grows as
     * needed.
     */
    private val bytes = ByteArrayOutputStream(128)

    fun finish(): ByteArray {
        val value = bytes.toByteArray()
        // The payload limit is checked only here, after all fields are written, and the buffer is
        // not cleared on failure.
        if (value.size > MAX_CONTROL_PAYLOAD_SIZE) {
            throw ControlProtocolException("Control payload is ${value.size} bytes; maximum is $MAX_CONTROL_PAYLOAD_SIZE")
        }
        return value
    }

    /**
     * ByteArrayOutputStream keeps only the low 8 bits, so 300 is written as 44.
     */
    fun u8(value: Int) = bytes.write(value)

    fun u16(value: Int) {
        // High byte first: 0x1234 becomes 0x12 then 0x34, and any bits above 16 are dropped.
        bytes.write(value ushr 8)
        bytes.write(value)
    }

    fun u32(value: Long) {
        // Shifts of 24, 16, 8 and 0 give big-endian order, and any bits above 32 are dropped.
        repeat(4) { index -> bytes.write((value ushr (24 - index * 8)).toInt()) }
    }

    fun u64(value: Long) {
        repeat(8) { index -> bytes.write((value ushr (56 - index * 8)).toInt()) }
    }

    fun boolean(value: Boolean) = u8(if (value) 1 else 0)

    fun fixed(value: ByteArray) = bytes.write(value)

    fun count(value: Int, field: String) {
        // Counts occupy one byte, so a size of 256 or a negative size throws instead of wrapping.
        if (value !in 0..255) throw ControlProtocolException("Too many $field")
        u8(value)
    }

    fun page(page: PageInfo) {
        u16(page.index)
        u16(page.total)
    }

    fun id(value: WireId) = string(value.value)
    fun label(value: WireLabel) = string(value.value)
    fun statusValue(value: WireStatusValue) = string(value.value)
    fun routeLabel(value: RouteRuleLabel) = string(value.value)

    // Optional values are prefixed with a presence byte: 0 when absent, 1 when present.
    fun optionalDescription(value: WireDescription?) {
        if (value == null) {
            u8(0)
        } else {
            u8(1)
            string(value.value)
        }
    }

    fun optionalRevision(value: CatalogRevision?) {
        if (value == null) {
            u8(0)
        } else {
            u8(1)
            u64(value.value)
        }
    }

    fun optionalRouteRevision(value: RoutePolicyRevision?) {
        if (value == null) {
            u8(0)
        } else {
            u8(1)
            u64(value.value)
        }
    }

    fun optionalRouteStatus(value: RouteStatusMessage?) {
        if (value == null) {
            u8(0)
        } else {
            u8(1)
            string(value.value)
        }
    }

    fun optionalSelection(value: WireSelection?) {
        if (value == null) {
            u8(0)
        } else {
            u8(1)
            id(value.providerId)
            count(value.choices.size, "selected choices")
            value.choices.forEach {
                id(it.controlId)
                id(it.choiceId)
            }
        }
    }

    fun optionalStatusValue(value: WireStatusValue?) {
        if (value == null) {
            u8(0)
        } else {
            u8(1)
            statusValue(value)
        }
    }

    fun optionalUnixMillis(value: UnixMillis?) {
        if (value == null) {
            u8(0)
        } else {
            u8(1)
            u64(value.value)
        }
    }

    fun optionalLatency(value: LatencyMillis?) {
        if (value == null) {
            u8(0)
        } else {
            u8(1)
            u32(value.value)
        }
    }

    fun optionalLoss(value: LossBasisPoints?) {
        if (value == null) {
            u8(0)
        } else {
            u8(1)
            u16(value.value)
        }
    }

    private fun string(value: String) {
        val encoded = strictUtf8(value)
        // The limit matches the u16 length prefix and applies to encoded bytes, not characters.
        if (encoded.size > 0xFFFF) throw ControlProtocolException("String is too long")
        u16(encoded.size)
        bytes.write(encoded)
    }
}
