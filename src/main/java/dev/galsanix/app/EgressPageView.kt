/*
 * Builds a scrolling-style vertical page showing the relay's egress status, its DNS, HTTPS and
 * flow checks, a provider catalog to pick from, and route overrides. Each render call stores the
 * given EgressUiState, asks EgressPresenter for headline, tone, labels and notice, then fills text
 * views and toggles their visibility. The provider list is rebuilt only when the catalog, its
 * loading flag or the relay's requested selection changes, or after a local tap. The user's picks
 * live in chosenProvider and chosen across renders. Apply turns those picks into an
 * EgressSelection, and every button hands its work to the Actions callbacks.
 */
package dev.galsanix.app

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import dev.galsanix.core.EgressStatus
import dev.galsanix.core.ObservationOutcome
import dev.galsanix.core.ProbeObservation
import dev.galsanix.core.WireId
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Sets the top margin and returns the same params, so it can be chained inside addView calls.
 */
private fun LinearLayout.LayoutParams.top(value: Int): LinearLayout.LayoutParams {
    topMargin = value
    return this
}

/** Server egress: the relay's status and checks, its provider catalog, and destination routes. */
internal class EgressPageView(context: Context, private val actions: Actions) : LinearLayout(context) {
    /**
     * Callbacks the page calls; the page itself sends nothing and only builds the selection passed
     * to onApply.
     */
    data class Actions(
        val onApply: (EgressSelection) -> Unit,
        val onRefresh: () -> Unit,
        val onRetry: () -> Unit,
        val routes: RouteOverridesView.Actions,
    )

    /**
     * Headline title; both its text and its color are replaced on every render from the
     * presenter's headline and tone.
     */
    private val statusTitle = text(R.string.egress_status_unavailable, 22f, GalsaNixTheme.white).apply {
        id = R.id.egress_status_title
    }
    private val statusDetail = text(R.string.egress_detail_unavailable, 14f, GalsaNixTheme.muted)
    /**
     * Multi-line facts joined with newlines; empty and hidden while no status is reported.
     */
    private val facts = text(0, 14f, GalsaNixTheme.white).apply { id = R.id.egress_status_facts }
    private val checks = text(0, 14f, GalsaNixTheme.white).apply { id = R.id.egress_checks }
    private val notice = text(0, 14f, GalsaNixTheme.positive)
    private val failure = text(0, 14f, GalsaNixTheme.amber)
    private val refresh = button(R.string.egress_refresh, R.id.egress_refresh_action) { actions.onRefresh() }
    private val retry = button(R.string.egress_retry, R.id.egress_retry_action) { actions.onRetry() }
    private val providers = LinearLayout(context).apply {
        id = R.id.egress_provider_list
        orientation = VERTICAL
    }
    /**
     * Does nothing until a provider is chosen. Only controls of that provider in the current
     * catalog are sent, and controls with no entry in chosen are left out. For example, a provider
     * with controls A and B and only A→x chosen yields one choice (A, x). If the catalog no longer
     * lists the provider, the selection carries no choices.
     */
    private val apply = button(R.string.egress_apply, R.id.egress_apply_action, primary = true) {
        val provider = chosenProvider ?: return@button
        val controls = state.catalog?.provider(provider)?.controls.orEmpty()
        actions.onApply(
            EgressSelection(
                provider,
                controls.mapNotNull { control -> chosen[control.id]?.let { EgressSelectedChoice(control.id, it) } },
            ),
        )
    }
    private val routes = RouteOverridesView(context, actions.routes)
    /**
     * Last state passed to render; the apply click, factLines and renderProviders read it rather
     * than a parameter.
     */
    private var state = EgressUiState.disconnected()
    /**
     * User's provider pick; null until seeded from the relay's requested selection or set by a
     * tap.
     */
    private var chosenProvider: WireId? = null
    /**
     * Control id to choice id for chosenProvider only; cleared whenever the provider changes.
     */
    private val chosen = mutableMapOf<WireId, WireId>()
    /**
     * Key of what the provider list last showed, compared by equality to skip rebuilds; null
     * forces the next rebuild.
     */
    private var catalogShown: Any? = null

    /**
     * Builds the fixed layout once in this order: title, status card, checks, refresh/retry row,
     * provider list, apply button, then routes.
     */
    init {
        orientation = VERTICAL
        setPadding(context.dp(24), context.dp(12), context.dp(24), context.dp(28))
        add(text(R.string.egress_title, 20f, GalsaNixTheme.white))
        add(text(R.string.egress_intro, 14f, GalsaNixTheme.muted))
        add(LinearLayout(context).apply {
            orientation = VERTICAL
            background = GalsaNixTheme.surface(context)
            setPadding(context.dp(20), context.dp(14), context.dp(20), context.dp(18))
            listOf(
                text(R.string.egress_status_label, 13f, GalsaNixTheme.muted),
                statusTitle,
                statusDetail,
                facts,
                notice,
                failure,
            ).forEach { addView(it, LayoutParams(-1, -2).top(context.dp(6))) }
        })
        add(text(R.string.egress_checks_label, 13f, GalsaNixTheme.muted))
        add(checks)
        // Width 0 with weight 1 on both buttons splits the row evenly; if one is GONE, the other
        // takes the full width.
        add(LinearLayout(context).apply {
            addView(refresh, LayoutParams(0, -2, 1f))
            addView(retry, LayoutParams(0, -2, 1f).apply { marginStart = context.dp(8) })
        })
        add(providers)
        add(apply)
        add(text(R.string.routes_label, 20f, GalsaNixTheme.white))
        add(text(R.string.routes_intro, 14f, GalsaNixTheme.muted))
        add(routes)
    }

    /**
     * State is stored before anything else because factLines, renderProviders and the apply click
     * all read this.state.
     */
    fun render(state: EgressUiState, nowNanos: Long) {
        this.state = state
        val presentation = EgressPresenter.present(state, nowNanos)
        val (title, detail) = headlineTexts(presentation.headline)
        statusTitle.setText(title)
        statusTitle.setTextColor(
            when (presentation.tone) {
                EgressTone.NORMAL -> GalsaNixTheme.positive
                EgressTone.WARNING -> GalsaNixTheme.amber
                EgressTone.CRITICAL -> GalsaNixTheme.red
                EgressTone.MUTED -> GalsaNixTheme.muted
            },
        )
        statusDetail.setText(detail)
        val status = state.status
        // Both facts and checks need a status, so with none they are emptied and hidden together.
        facts.text = status?.let { factLines(it, presentation) }.orEmpty()
        checks.text = status?.let(::checkLines).orEmpty()
        show(facts, status != null)
        show(checks, status != null)
        notice.text = presentation.commandNotice?.let { context.getString(noticeText(it)) }.orEmpty()
        // Only APPLIED and ACCEPTED count as success and show in the positive color; every other
        // notice shows amber.
        val succeeded = presentation.commandNotice == EgressCommandNotice.APPLIED ||
            presentation.commandNotice == EgressCommandNotice.ACCEPTED
        notice.setTextColor(if (succeeded) GalsaNixTheme.positive else GalsaNixTheme.amber)
        show(notice, presentation.commandNotice != null)
        failure.text = state.failure?.detail.orEmpty()
        show(failure, state.failure != null)
        // Refresh appears only in an authenticated session, and retry only when the failure is
        // marked retryable.
        show(refresh, state.sessionAuthenticated)
        show(retry, state.failure?.retryable == true)
        renderProviders()
        show(apply, state.catalog != null)
        // While a selection is pending, apply is disabled and relabelled so it cannot be sent
        // twice.
        apply.isEnabled = state.pendingSelection == null
        apply.setText(if (state.pendingSelection == null) R.string.egress_apply else R.string.egress_applying)
        routes.render(state)
    }

    /**
     * Builds "label: value" lines, using the not-reported string where a value is missing.
     * Server-supplied fields are appended last, verbatim.
     */
    private fun factLines(status: EgressStatus, presentation: EgressPresentation) = buildList {
        val notReported = context.getString(R.string.egress_not_reported)
        add(fact(R.string.egress_requested_label, presentation.requested ?: notReported))
        add(fact(R.string.egress_applied_label, presentation.applied ?: notReported))
        // Uses the catalog's compact label for the applied selection; with no catalog it reads as
        // not reported.
        add(fact(R.string.egress_route_label, state.catalog?.compactLabelFor(status.applied) ?: notReported))
        add(
            fact(
                R.string.egress_data_policy_label,
                context.getString(
                    when (presentation.dataPolicy) {
                        EgressDataPolicy.OPEN -> R.string.egress_open
                        EgressDataPolicy.CLOSED -> R.string.egress_closed
                        else -> R.string.egress_not_ready
                    },
                ),
            ),
        )
        // Enum names are turned into words, e.g. NOT_VERIFIED becomes "Not verified".
        add(fact(R.string.egress_lifecycle_label, words(status.state.lifecycle.name)))
        add(fact(R.string.egress_health_label, words(status.state.health.name)))
        add(fact(R.string.egress_public_identity_label, status.observations.publicEgressIdentity?.value ?: notReported))
        presentation.serverReason?.let { add(fact(R.string.egress_server_reason_label, it)) }
        status.fields.forEach { add("${it.label.value}: ${it.value.value}") }
    }.joinToString("\n")

    /**
     * Always three lines: DNS, HTTPS and recent flow. The flow line joins outcome, latency and
     * loss with " · ", skipping any null part.
     */
    private fun checkLines(status: EgressStatus): String {
        val flow = status.observations.recentFlow
        val flowParts = listOfNotNull(
            context.getString(outcomeText(flow.outcome)),
            flow.latency?.let { context.getString(R.string.egress_latency, it.value) },
            flow.loss?.let { context.getString(R.string.egress_loss, it.value / 100.0) },
        )
        return listOf(
            fact(R.string.egress_dns_label, probe(status.observations.dnsProbe)),
            fact(R.string.egress_https_label, probe(status.observations.httpsProbe)),
            fact(R.string.egress_recent_flow_label, flowParts.joinToString(" · ")),
        ).joinToString("\n")
    }

    /**
     * Returns the outcome alone when there was no success yet, otherwise appends the last success
     * time.
     */
    private fun probe(observation: ProbeObservation): String {
        val outcome = context.getString(outcomeText(observation.outcome))
        val lastSuccess = observation.lastSuccessAt ?: return outcome
        // Date reads the value as milliseconds since the epoch; SimpleDateFormat formats it in the
        // device's default time zone.
        val time = SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date(lastSuccess.value))
        return "$outcome · ${context.getString(R.string.egress_last_success, time)}"
    }

    /**
     * Rebuilds the whole list only when the key changes; local picks force a rebuild through
     * rebuildProviders.
     */
    private fun renderProviders() {
        val catalog = state.catalog
        val shown = listOf(catalog, state.catalogLoading, state.status?.requested)
        if (shown == catalogShown) return
        catalogShown = shown
        providers.removeAllViews()
        // Without a catalog the list shows the loading text while loading, and stays empty
        // otherwise.
        if (catalog == null) {
            if (state.catalogLoading) providers.addView(text(R.string.egress_loading_options, 14f, GalsaNixTheme.muted))
            return
        }
        // The relay's requested selection is the starting choice until the user picks another.
        state.status?.requested?.takeIf { chosenProvider == null }?.let { requested ->
            chosenProvider = requested.providerId
            // Runs only while no provider is chosen, so a later requested selection from the relay
            // never overrides a user pick.
            requested.choices.forEach { chosen[it.controlId] = it.choiceId }
        }
        // An empty catalog shows a message; the loop below then adds nothing.
        if (catalog.providers.isEmpty()) providers.addView(text(R.string.egress_no_options, 14f, GalsaNixTheme.muted))
        catalog.providers.forEach { provider ->
            val providerPicked = chosenProvider == provider.id
            // Tapping the provider already picked does nothing, so its choices are kept.
            providers.addView(
                pickRow(provider.label, 17f, providerPicked) { if (!providerPicked) pick(provider.id) },
                LayoutParams(-1, -2).top(context.dp(14)),
            )
            provider.description?.let { providers.addView(text(0, 13f, GalsaNixTheme.muted).apply { text = it }) }
            provider.controls.forEach { control ->
                providers.addView(
                    text(0, 13f, GalsaNixTheme.muted).apply { text = control.label },
                    LayoutParams(-1, -2).top(context.dp(8)),
                )
                control.groups.forEach { group ->
                    group.label?.let { providers.addView(text(0, 12f, GalsaNixTheme.quiet).apply { text = it }) }
                    group.choices.forEach { choice ->
                        val picked = providerPicked && chosen[control.id] == choice.id
                        providers.addView(
                            pickRow(choice.label, 15f, picked) {
                                // Tapping a choice under another provider first switches to it,
                                // clearing chosen, then records the choice, so one tap does both.
                                if (!providerPicked) pick(provider.id)
                                chosen[control.id] = choice.id
                                // A local pick leaves the catalogShown key unchanged, so the
                                // rebuild must be forced.
                                rebuildProviders()
                            },
                            LayoutParams(-1, -2).top(context.dp(4)),
                        )
                    }
                }
            }
        }
    }

    /** Chooses [provider], whose controls then start with no choice. */
    private fun pick(provider: WireId) {
        // Clearing first drops choices that belonged to the previous provider's controls.
        chosen.clear()
        chosenProvider = provider
        rebuildProviders()
    }

    private fun rebuildProviders() {
        // Null never equals the list key, so renderProviders passes its equality check.
        catalogShown = null
        renderProviders()
    }

    /** A tappable row: a label, and "Selected" or "Choose" beside it. */
    private fun pickRow(label: String, size: Float, picked: Boolean, onPick: () -> Unit): View =
        LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Rows are at least 48dp high, regardless of label size.
            minimumHeight = context.dp(48)
            setPadding(context.dp(14), 0, context.dp(14), 0)
            background = GalsaNixTheme.interactive(
                context,
                if (picked) GalsaNixTheme.panelRaised else GalsaNixTheme.panel,
                radiusDp = 12,
            )
            addView(text(0, size, GalsaNixTheme.white).apply { text = label }, LayoutParams(0, -2, 1f))
            addView(
                text(
                    if (picked) R.string.egress_selected else R.string.egress_change_choice,
                    12f,
                    if (picked) GalsaNixTheme.positive else GalsaNixTheme.quiet,
                ),
            )
            isClickable = true
            setOnClickListener { onPick() }
        }

    /**
     * Maps each headline to a title and detail string; the exhaustive when fails to compile if a
     * headline is added without texts.
     */
    private fun headlineTexts(headline: EgressHeadline) = when (headline) {
        EgressHeadline.STATUS_UNAVAILABLE -> R.string.egress_status_unavailable to R.string.egress_detail_unavailable
        EgressHeadline.CHECKING_SERVER -> R.string.egress_status_checking to R.string.egress_detail_checking
        EgressHeadline.STATUS_OUT_OF_DATE -> R.string.egress_status_stale to R.string.egress_detail_stale
        EgressHeadline.FORWARDING_CLOSED -> R.string.egress_status_closed to R.string.egress_detail_closed
        EgressHeadline.ROUTING_NOT_READY ->
            R.string.egress_status_policy_not_ready to R.string.egress_detail_policy_not_ready
        EgressHeadline.HEALTHY -> R.string.egress_status_healthy to R.string.egress_detail_healthy
        EgressHeadline.DEGRADED -> R.string.egress_status_degraded to R.string.egress_detail_degraded
        EgressHeadline.NOT_VERIFIED -> R.string.egress_status_not_verified to R.string.egress_detail_not_verified
        EgressHeadline.UNUSABLE -> R.string.egress_status_unusable to R.string.egress_detail_unusable
        EgressHeadline.FAILED -> R.string.egress_status_failed to R.string.egress_detail_failed
        EgressHeadline.CHANGING -> R.string.egress_status_changing to R.string.egress_detail_changing
        EgressHeadline.DISCONNECTED -> R.string.egress_status_disconnected to R.string.egress_detail_disconnected
    }

    /**
     * One message per command notice; APPLIED and ACCEPTED are the ones render colors as success.
     */
    private fun noticeText(notice: EgressCommandNotice) = when (notice) {
        EgressCommandNotice.APPLIED -> R.string.egress_command_applied
        EgressCommandNotice.ACCEPTED -> R.string.egress_command_accepted
        EgressCommandNotice.STALE_CATALOG -> R.string.egress_command_stale
        EgressCommandNotice.INVALID_SELECTION -> R.string.egress_command_invalid
        EgressCommandNotice.PROVIDER_UNAVAILABLE -> R.string.egress_command_unavailable
        EgressCommandNotice.FAILED -> R.string.egress_command_failed
    }

    private fun outcomeText(outcome: ObservationOutcome) = when (outcome) {
        ObservationOutcome.SUCCEEDED -> R.string.egress_probe_passed
        ObservationOutcome.FAILED -> R.string.egress_probe_failed
        ObservationOutcome.UNKNOWN -> R.string.egress_probe_unknown
    }

    /**
     * Formats one "Label: value" line from a string resource.
     */
    private fun fact(label: Int, value: String) = "${context.getString(label)}: $value"

    /** Turns an enum name such as NOT_VERIFIED into "Not verified". */
    private fun words(name: String) = name.lowercase().replace('_', ' ').replaceFirstChar(Char::uppercase)

    /**
     * Adds a child at full width (-1) and wrap height (-2), with a 14dp top gap.
     */
    private fun add(view: View) = addView(view, LayoutParams(-1, -2).top(context.dp(14)))

    /**
     * GONE removes the view from layout rather than leaving blank space.
     */
    private fun show(view: View, visible: Boolean) {
        view.visibility = if (visible) VISIBLE else GONE
    }

    /**
     * A resource of 0 means no initial text; callers then set text themselves. Sizes of 20 and up
     * get the display style, smaller ones body style.
     */
    private fun text(resource: Int, size: Float, color: Int) = TextView(context).apply {
        if (resource != 0) setText(resource)
        if (size >= 20f) {
            GalsaNixTheme.applyDisplayText(this, size, color)
        } else {
            GalsaNixTheme.applyBodyText(this, size, color)
        }
    }

    /**
     * Sets the id, label and theme style, then routes clicks to the given lambda.
     */
    private fun button(label: Int, id: Int, primary: Boolean = false, onClick: () -> Unit) = Button(context).apply {
        this.id = id
        setText(label)
        GalsaNixTheme.styleButton(this, primary)
        setOnClickListener { onClick() }
    }
}
