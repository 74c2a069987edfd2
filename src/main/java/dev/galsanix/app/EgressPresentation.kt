/*
 * Holds what EgressPresenter derived for one render: headline, tone, labels and notice.
 */
package dev.galsanix.app

internal data class EgressPresentation(
    val headline: EgressHeadline,
    val tone: EgressTone,
    val statusIsStale: Boolean,
    val dataPolicy: EgressDataPolicy?,
    val requested: String?,
    val applied: String?,
    val serverReason: String?,
    val commandNotice: EgressCommandNotice?,
)
