/*
 * Size limits for route-policy data, plus two validators that throw ControlProtocolException on an
 * inconsistent application state or malformed route text.
 */
package dev.galsanix.core

import java.nio.charset.StandardCharsets

const val MAX_ROUTE_RULES = 32

const val MAX_ROUTE_RULES_PER_PAGE = 3

const val MAX_ROUTE_TARGETS = 4

const val MAX_ROUTE_POLICY_PAGES = 16

const val ROUTE_ID_BYTES = 16

const val MAX_ROUTE_RULE_LABEL_BYTES = 48

const val MAX_ROUTE_STATUS_MESSAGE_BYTES = 96

internal fun validateRouteApplicationState(
    requested: RoutePolicyRevision,
    applied: RoutePolicyRevision?,
    status: RouteApplicationStatus,
    message: String?,
) {
    // APPLIED needs applied equal to requested. PENDING and FAILED_CLOSED need the two to differ,
    // and a null applied counts as different. Only FAILED_CLOSED must carry a message.
    val consistent = when (status) {
        RouteApplicationStatus.APPLIED -> applied == requested && message == null
        RouteApplicationStatus.PENDING -> applied != requested && message == null
        RouteApplicationStatus.FAILED_CLOSED -> applied != requested && message != null
    }
    if (!consistent) {
        throw ControlProtocolException("Inconsistent route-policy application state")
    }
}

internal fun validateRouteText(value: String, maximum: Int, field: String) {
    val encoded = value.toByteArray(StandardCharsets.UTF_8)
    // Rejects empty or whitespace-padded text, text over maximum UTF-8 bytes, and any byte below
    // 0x20 or equal to 0x7f, such as a tab.
    if (
        value.isEmpty() ||
        value.trim() != value ||
        encoded.size > maximum ||
        encoded.any { (it.toInt() and 0xff) < 0x20 || (it.toInt() and 0xff) == 0x7f }
    ) {
        throw ControlProtocolException("Invalid $field")
    }
}
