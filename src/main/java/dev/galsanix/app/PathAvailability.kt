/*
 * Three states a network path can be in, from validated to unavailable.
 */
package dev.galsanix.app

enum class PathAvailability { VALIDATED, LIMITED, UNAVAILABLE }
