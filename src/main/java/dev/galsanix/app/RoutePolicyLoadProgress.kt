/*
 * Pages accepted so far, set against the total the policy's pages announce.
 */
package dev.galsanix.app

data class RoutePolicyLoadProgress(
    val completedPages: Int,
    val knownPages: Int,
)
