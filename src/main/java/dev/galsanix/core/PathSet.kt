/*
 * Packs the available network paths into the bits of an inline Int. The constructor is private, so
 * a set can only come from the companion's constants or factories, and it is read through
 * contains, size, only and isEmpty.
 */
package dev.galsanix.core

@JvmInline
value class PathSet private constructor(private val bits: Int) {
    val size: Int
        get() = Integer.bitCount(bits)

    operator fun contains(path: PathKind): Boolean = bits and bit(path) != 0

    /**
     * Returns a kind only when exactly one bit is set. NONE and BOTH both give null.
     */
    fun only(): PathKind? = when (bits) {
        WIFI_BIT -> PathKind.WIFI
        CELLULAR_BIT -> PathKind.CELLULAR
        else -> null
    }

    val isEmpty: Boolean
        get() = bits == 0

    companion object {
        val NONE = PathSet(0)
        val WIFI = PathSet(WIFI_BIT)
        val CELLULAR = PathSet(CELLULAR_BIT)
        val BOTH = PathSet(WIFI_BIT or CELLULAR_BIT)

        fun of(path: PathKind): PathSet = PathSet(bit(path))

        fun available(wifi: Boolean, cellular: Boolean): PathSet = when {
            wifi && cellular -> BOTH
            wifi -> WIFI
            cellular -> CELLULAR
            else -> NONE
        }

        /**
         * Each kind has its own bit, so contains tests a single bit. For example, checking
         * CELLULAR against BOTH computes 0b011 and 0b010, which is nonzero.
         */
        private fun bit(path: PathKind): Int = when (path) {
            PathKind.WIFI -> WIFI_BIT
            PathKind.CELLULAR -> CELLULAR_BIT
        }

        private const val WIFI_BIT = 0b001
        private const val CELLULAR_BIT = 0b010
    }
}
