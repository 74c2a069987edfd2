package dev.galsanix.core

/** Labelled status value for display. */
data class StatusField(val id: WireId, val label: WireLabel, val value: WireStatusValue)
