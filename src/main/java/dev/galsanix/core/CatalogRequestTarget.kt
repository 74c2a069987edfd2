package dev.galsanix.core

/** Selects the provider catalog page or choice page being requested. */
sealed interface CatalogRequestTarget {
    /** Requested page. */
    val pageIndex: Int

    /** Requests a choice option page for one control of a provider. */
    data class ChoicePage(
        val providerId: WireId,
        val controlId: WireId,
        override val pageIndex: Int,
    ) : CatalogRequestTarget {
        /**
         * Checked at construction, so no instance holds a rejected page index.
         */
        init {
            validateRequestedPage(pageIndex)
        }
    }

    /** Requests one provider catalog page directly. */
    data class ProviderPage(override val pageIndex: Int) : CatalogRequestTarget {
        /**
         * Same check as ChoicePage, so both targets accept identical indices.
         */
        init {
            validateRequestedPage(pageIndex)
        }
    }
}
