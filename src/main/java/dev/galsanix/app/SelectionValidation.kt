package dev.galsanix.app

/** Outcome of checking a selection against the loaded provider catalog. */
sealed interface SelectionValidation {
    data object Valid : SelectionValidation

    data class Invalid(val reason: String) : SelectionValidation
}
