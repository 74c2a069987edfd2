/*
 * Pairs two WireId values, controlId and choiceId, each validated when built.
 */
package dev.galsanix.core

data class SelectedChoice(val controlId: WireId, val choiceId: WireId)
