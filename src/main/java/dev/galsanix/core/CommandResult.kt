/*
 * Pairs a command's outcome with a catalog revision and an optional wire-described message, which
 * defaults to null.
 */
package dev.galsanix.core

data class CommandResult(
    val catalogRevision: CatalogRevision,
    val outcome: CommandOutcome,
    val message: WireDescription? = null,
)
