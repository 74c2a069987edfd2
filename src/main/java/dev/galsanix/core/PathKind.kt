/*
 * Maps each path kind to its wire integer. fromWire throws IllegalArgumentException for any other
 * value.
 */
package dev.galsanix.core

enum class PathKind(val wireValue: Int) {
    WIFI(1),
    CELLULAR(2);

    companion object {
        fun fromWire(value: Int): PathKind = entries.firstOrNull { it.wireValue == value }
            ?: throw IllegalArgumentException("Unknown path kind: $value")
    }
}
