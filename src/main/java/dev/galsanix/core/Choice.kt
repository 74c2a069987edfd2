package dev.galsanix.core

/** One presentable alternative value. */
sealed interface Choice {
    /** Stable identity, label and optional description. */
    val descriptor: ChoiceDescriptor

    /** Standard alternative value. */
    data class Standard(override val descriptor: ChoiceDescriptor) : Choice
    /** Alternative value marked as automatic. */
    data class Automatic(override val descriptor: ChoiceDescriptor) : Choice
}
