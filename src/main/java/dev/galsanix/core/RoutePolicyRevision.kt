/*
 * Wraps a revision number, rejecting zero and negative values, so revisions start at one.
 */
package dev.galsanix.core

import kotlin.jvm.JvmInline

@JvmInline
public value class RoutePolicyRevision(public val value: Long) {
    init {
        if (value <= 0L) throw ControlProtocolException("Invalid route-policy revision")
    }
}
