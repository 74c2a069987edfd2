/*
 * Three reasons an IPv4 prefix input can fail to parse.
 */
package dev.galsanix.app

enum class Ipv4PrefixError {
    EMPTY,
    INVALID_ADDRESS,
    INVALID_PREFIX,
}
