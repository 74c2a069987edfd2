/*
 * Number of catalog pages loaded so far, against the pages known to exist.
 */
package dev.galsanix.app

data class CatalogLoadProgress(
    val completedPages: Int,
    val knownPages: Int,
)
