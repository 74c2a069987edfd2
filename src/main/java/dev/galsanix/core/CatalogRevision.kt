package dev.galsanix.core

/** Positive revision of a provider's catalog. */
@JvmInline
value class CatalogRevision(val value: Long) {
    /**
     * Runs on every construction, so held values have passed the positivity check.
     */
    init {
        validPositive(value, "catalog revision")
    }
}
