/*
 * Failure categories for catalog, selection, timeout, server rejection and transport problems.
 */
package dev.galsanix.app

enum class EgressControlFailureKind {
    CATALOG_CHANGED,
    CATALOG_TOO_LARGE,
    INVALID_CATALOG,
    INVALID_SELECTION,
    REQUEST_TIMED_OUT,
    SERVER_REJECTED,
    TRANSPORT,
}
