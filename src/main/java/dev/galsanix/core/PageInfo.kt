/*
 * Holds a page index and total, and throws ControlProtocolException for values out of range.
 */
package dev.galsanix.core

data class PageInfo(val index: Int, val total: Int) {
    init {
        if (total !in 1..MAX_CATALOG_PAGES || index !in 0 until total) {
            throw ControlProtocolException("Invalid page index $index for total $total")
        }
    }
}
