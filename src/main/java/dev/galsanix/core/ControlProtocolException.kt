package dev.galsanix.core

/**
 * Raised for control protocol errors, and handlers catching IllegalArgumentException also catch
 * it.
 */
class ControlProtocolException(message: String) : IllegalArgumentException(message)
