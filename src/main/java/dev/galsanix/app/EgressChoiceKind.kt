/*
 * Tells whether a choice came from an automatic wire choice.
 */
package dev.galsanix.app

enum class EgressChoiceKind { STANDARD, AUTOMATIC }
