/*
 * Converts between byte arrays and lowercase hexadecimal text, two characters per byte.
 */
package dev.galsanix.core

object Hex {
    private val digits = "0123456789abcdef".toCharArray()

    fun encode(bytes: ByteArray): String {
        val value = CharArray(bytes.size * 2)
        for ((index, raw) in bytes.withIndex()) {
            // The mask drops sign extension, so byte -85 becomes 171, encoded as "ab".
            val byte = raw.toInt() and 0xff
            value[index * 2] = digits[byte ushr 4]
            value[index * 2 + 1] = digits[byte and 0x0f]
        }
        return value.concatToString()
    }

    fun decode(value: String): ByteArray {
        // Surrounding whitespace is tolerated, but inner whitespace fails as an invalid character.
        val normalised = value.trim()
        require(normalised.length % 2 == 0) { "Hex value must contain an even number of characters" }
        return ByteArray(normalised.length / 2) { index ->
            val high = normalised[index * 2].digitToIntOrNull(16)
                ?: throw IllegalArgumentException("Invalid hex character")
            val low = normalised[index * 2 + 1].digitToIntOrNull(16)
                ?: throw IllegalArgumentException("Invalid hex character")
            ((high shl 4) or low).toByte()
        }
    }
}
