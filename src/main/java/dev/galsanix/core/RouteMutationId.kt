/*
 * Route-mutation identifier; OpaqueRouteId receives the raw bytes and the label "route-mutation
 * ID".
 */
package dev.galsanix.core

class RouteMutationId(bytes: ByteArray) : OpaqueRouteId(bytes, "route-mutation ID")
