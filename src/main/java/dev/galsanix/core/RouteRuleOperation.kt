/*
 * A closed set of rule changes: Put carries a whole rule, while Delete carries only its ID.
 */
package dev.galsanix.core

/** A route-rule mutation. */
public sealed interface RouteRuleOperation {
    public data class Put(val rule: RouteRule) : RouteRuleOperation

    public data class Delete(val ruleId: RouteRuleId) : RouteRuleOperation
}
