package dev.galsanix.core

/**
 * Pairs a wire selection with a catalog revision in one value.
 */
data class ApplySelectionRequest(
  val catalogRevision: CatalogRevision,
  val selection: WireSelection,
)
