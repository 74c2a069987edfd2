/*
 * Decodes a control payload field by field from one byte array, moving a single cursor forward.
 * Every read goes through take, which copies the next bytes and throws ControlProtocolException if
 * they run past the end, and multi-byte integers are big-endian. Optional fields start with a tag
 * byte, 0 for absent and 1 for present. Strings carry a u16 byte length followed by strictly
 * decoded UTF-8. Callers read fields in wire order and call finish last to reject leftover bytes.
 */
package dev.galsanix.core

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

internal class Reader(private val bytes: ByteArray) {
    /**
     * Index of the next unread byte; only take advances it.
     */
    private var position = 0

    fun finish() {
        // For example, a 10-byte payload with position 7 reports 3 trailing bytes.
        if (position != bytes.size) {
            throw ControlProtocolException("Control payload has ${bytes.size - position} trailing bytes")
        }
    }

    fun u8(): Int = take(1)[0].toInt() and 0xff
    /**
     * Folds bytes high-first, so 0x01 0x02 gives (1 shl 8) or 2 = 258; masking with 0xff turns a
     * negative byte such as 0xff into 255.
     */
    fun u16(): Int = take(2).fold(0) { value, byte -> (value shl 8) or (byte.toInt() and 0xff) }
    /**
     * Returned as a Long so values up to 0xffffffff stay positive.
     */
    fun u32(): Long = take(4).fold(0L) { value, byte -> (value shl 8) or (byte.toLong() and 0xff) }
    /**
     * ByteBuffer defaults to big-endian, matching the folds above; a set top bit yields a negative
     * Long.
     */
    fun u64(): Long = ByteBuffer.wrap(take(8)).long

    fun boolean(): Boolean = when (val value = u8()) {
        0 -> false
        1 -> true
        else -> throw ControlProtocolException("Invalid boolean value: $value")
    }

    /**
     * The count byte is consumed before boundedSize checks it against maximum.
     */
    fun count(maximum: Int, field: String): Int = u8().also {
        boundedSize(it, maximum, field)
    }

    fun nonemptyCount(maximum: Int, field: String): Int = u8().also {
        nonemptyBoundedSize(it, maximum, field)
    }

    fun page(): PageInfo = PageInfo(index = u16(), total = u16())

    fun requestedPage(): Int = u16().also(::validateRequestedPage)

    fun revision(): CatalogRevision = CatalogRevision(u64())

    fun unixMillis(): UnixMillis = UnixMillis(u64())

    fun optionalRevision(): CatalogRevision? = when (val tag = u8()) {
        0 -> null
        1 -> revision()
        else -> throw ControlProtocolException("Invalid optional-field tag: $tag")
    }

    fun routeRevision(): RoutePolicyRevision = RoutePolicyRevision(u64())

    fun optionalRouteRevision(): RoutePolicyRevision? = when (val tag = u8()) {
        0 -> null
        1 -> routeRevision()
        else -> throw ControlProtocolException("Invalid optional-field tag: $tag")
    }

    fun id(): WireId = WireId(string(maximum = MAX_IDENTIFIER_BYTES, field = "identifier"))

    fun label(): WireLabel = WireLabel(string(maximum = MAX_LABEL_BYTES, field = "label"))

    fun routeLabel(): RouteRuleLabel =
        RouteRuleLabel(string(maximum = MAX_ROUTE_RULE_LABEL_BYTES, field = "route-rule label"))

    fun optionalRouteStatus(): RouteStatusMessage? = when (val tag = u8()) {
        0 -> null
        1 -> RouteStatusMessage(
            string(maximum = MAX_ROUTE_STATUS_MESSAGE_BYTES, field = "route-policy status"),
        )
        else -> throw ControlProtocolException("Invalid optional-field tag: $tag")
    }

    fun statusValue(): WireStatusValue = WireStatusValue(string(maximum = MAX_STATUS_VALUE_BYTES, field = "status value"))

    fun optionalDescription(): WireDescription? = when (val tag = u8()) {
        0 -> null
        1 -> WireDescription(string(maximum = MAX_DESCRIPTION_BYTES, field = "description"))
        else -> throw ControlProtocolException("Invalid optional-field tag: $tag")
    }

    fun optionalSelection(): WireSelection? = when (val tag = u8()) {
        0 -> null
        1 -> {
            val providerId = id()
            val selected = List(count(maximum = MAX_SELECTION_CHOICES, field = "selected choices")) {
                // Kotlin evaluates arguments left to right, so the control id is read from the
                // payload before the choice id.
                SelectedChoice(controlId = id(), choiceId = id())
            }
            WireSelection(providerId, selected)
        }
        else -> throw ControlProtocolException("Invalid optional-field tag: $tag")
    }

    fun optionalStatusValue(): WireStatusValue? = when (val tag = u8()) {
        0 -> null
        1 -> statusValue()
        else -> throw ControlProtocolException("Invalid optional-field tag: $tag")
    }

    fun optionalUnixMillis(): UnixMillis? = when (val tag = u8()) {
        0 -> null
        1 -> UnixMillis(u64())
        else -> throw ControlProtocolException("Invalid optional-field tag: $tag")
    }

    fun optionalLatency(): LatencyMillis? = when (val tag = u8()) {
        0 -> null
        1 -> LatencyMillis(u32())
        else -> throw ControlProtocolException("Invalid optional-field tag: $tag")
    }

    fun optionalLoss(): LossBasisPoints? = when (val tag = u8()) {
        0 -> null
        1 -> LossBasisPoints(u16())
        else -> throw ControlProtocolException("Invalid optional-field tag: $tag")
    }

    fun fixed(length: Int): ByteArray = take(length)

    private fun string(maximum: Int, field: String): String {
        val length = u16()
        // Zero-length strings are rejected; absent text fields use the tag-prefixed optional
        // readers instead.
        if (length !in 1..maximum) {
            throw ControlProtocolException("Invalid $field")
        }
        return try {
            // REPORT makes malformed or unmappable input throw instead of being replaced, and the
            // catch rethrows that as ControlProtocolException.
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(take(length)))
                .toString()
        } catch (e: Exception) {
            throw ControlProtocolException("Invalid UTF-8 in $field")
        }
    }

    private fun take(length: Int): ByteArray {
        // Summing as a Long keeps a huge length from overflowing Int and slipping past the bounds
        // check.
        val end = position.toLong() + length
        if (length < 0 || end > bytes.size) {
            throw ControlProtocolException("Control payload is truncated")
        }
        // The cursor moves only after a successful copy, so a failed read leaves position
        // unchanged.
        val value = bytes.copyOfRange(position, end.toInt())
        position = end.toInt()
        return value
    }
}
