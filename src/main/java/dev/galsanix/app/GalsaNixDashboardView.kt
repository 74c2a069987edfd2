/*
 * Builds the app's main screen in code as a vertical stack. The stack holds a brand header, a page
 * title, a frame with four stacked pages of which only one is visible, and a bottom tab bar.
 * render receives each DashboardState, keeps it, and refreshes the Link page, the path switches,
 * the key field, the Egress page and the Diagnostics page. show changes which page is visible.
 * User input leaves the view only through the Actions callbacks. Properties initialize in
 * declaration order before init assembles the layout, so the page builders run only after every
 * view they place exists.
 */
package dev.galsanix.app

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import java.util.concurrent.Executors

/**
 * Returns the same params object so a margin can be set inline where the params are created.
 */
internal fun LinearLayout.LayoutParams.withTopMargin(value: Int) = apply { topMargin = value }

internal fun LinearLayout.LayoutParams.withStartMargin(value: Int) = apply { marginStart = value }

/** The dashboard: the Link, Setup and Egress tabs and the Diagnostics page, each drawn from DashboardState. */
internal class GalsaNixDashboardView(context: Context, private val actions: Actions) : LinearLayout(context) {
    /**
     * Callbacks through which the view hands every user decision to its owner; the view itself
     * never starts, stops or stores anything.
     */
    data class Actions(
        val onStart: () -> Unit,
        val onStop: () -> Unit,
        /** Saves the relay settings; returns the message to show when they are not saved. */
        val onSave: (RelayDraft, PathPolicy) -> String?,
        val onPathPolicy: (PathPolicy) -> Unit,
        val onTiming: (Boolean) -> Unit,
        val onNativePipeline: (Boolean) -> Unit,
        val egress: EgressPageView.Actions,
    )

    /**
     * The visible destination, starting at LINK. render reads it to decide whether Setup needs its
     * first fill.
     */
    private var page = DashboardPage.LINK
    /**
     * Null until the first render. Until then the start/stop button always calls onStart, and
     * opening Setup fills nothing.
     */
    private var state: DashboardState? = null
    /**
     * True while render sets the Link switches. changePaths checks it so those programmatic
     * changes are not sent back as user choices.
     */
    private var rendering = false
    /**
     * Toggled only by the reveal button; saving clears the key text but leaves this flag as it is.
     */
    private var keyRevealed = false
    private val pageTitle = text("", 30f, GalsaNixTheme.white)
    private val content = FrameLayout(context)

    // Link page.
    private val headlineTitle = text("", 28f, GalsaNixTheme.white)
    private val headlineDetail = text("", 15f, GalsaNixTheme.muted)
    private val graphic = LinkGraphicView(context)
    private val linkMessage = text("", 14f, GalsaNixTheme.amber)
    /**
     * The button's action follows the last rendered state, not its label, so it calls onStop
     * whenever that state says the VPN interface is running.
     */
    private val startStop = button(R.string.start_galsanix_action, primary = true) {
        if (state?.vpnInterfaceRunning == true) actions.onStop() else actions.onStart()
    }
    private val wifiState = text("", 14f, GalsaNixTheme.muted)
    private val cellularState = text("", 14f, GalsaNixTheme.muted)
    /**
     * The Link page switches send a new PathPolicy on every user toggle, each carrying both
     * switches' current values.
     */
    private val wifiSwitch = switch(R.string.path_wifi_toggle) { changePaths() }
    private val cellularSwitch = switch(R.string.path_cellular_toggle) { changePaths() }
    private val endpoint = text("", 17f, GalsaNixTheme.white)
    private val endpointMeta = text("", 13f, GalsaNixTheme.muted)
    private val editRelay = button(R.string.edit_action, primary = false) { show(DashboardPage.SETUP) }.apply {
        contentDescription = context.getString(R.string.edit_relay_description)
    }
    private val configureRelay = button(R.string.configure_relay_action, primary = true) { show(DashboardPage.SETUP) }
    private val egressSummary = text("", 15f, GalsaNixTheme.white)

    // Setup page.
    private val hostInput = input(
        R.string.relay_host_example,
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
    )
    private val portInput = input(R.string.relay_port_example, InputType.TYPE_CLASS_NUMBER)
    /**
     * The key field starts hidden; its type is swapped between KEY_HIDDEN and KEY_SHOWN, and its
     * text is never filled from state.
     */
    private val keyInput = input(R.string.pre_shared_key_example, KEY_HIDDEN)
    private val keyBadge = text("", 12f, GalsaNixTheme.black)
    private val keyHelp = text("", 13f, GalsaNixTheme.muted)
    /**
     * Changing inputType keeps the typed text; renderKeyField then relabels this button to match
     * the new flag.
     */
    private val revealKey = button(R.string.reveal_key_action, primary = false) {
        keyRevealed = !keyRevealed
        keyInput.inputType = if (keyRevealed) KEY_SHOWN else KEY_HIDDEN
        renderKeyField()
    }
    /**
     * The Setup switches have no listeners: their values are read only when save runs, so toggling
     * them alone changes nothing.
     */
    private val setupWifi = switch(R.string.path_wifi_toggle) {}
    private val setupCellular = switch(R.string.path_cellular_toggle) {}
    private val setupMessage = text("", 14f, GalsaNixTheme.amber)

    private val egressPage = EgressPageView(context, actions.egress)
    private val benchmarkResult = text(R.string.native_benchmark_idle, 14f, GalsaNixTheme.muted)
    /**
     * The trailing lambda lets the Diagnostics page return to Link.
     */
    private val diagnosticsPage = DiagnosticsPageView(
        context,
        benchmarkView(),
        actions.onTiming,
        actions.onNativePipeline,
    ) { show(DashboardPage.LINK) }
    /**
     * These builders use the views declared above. Moving these lines earlier would hand null
     * views to addView.
     */
    private val linkPage = scroll(linkPage())
    private val setupPage = scroll(setupPage())
    private val egressScroll = scroll(egressPage)
    /**
     * The map keeps insertion order, which becomes the left-to-right tab order. DIAGNOSTICS has no
     * tab and is reached from a Link page button.
     */
    private val tabs = mapOf(
        DashboardPage.LINK to
            tab(R.id.nav_link_tab, R.string.nav_link, UiIconDrawable.Icon.LINK, DashboardPage.LINK),
        DashboardPage.SETUP to
            tab(R.id.nav_setup_tab, R.string.nav_setup, UiIconDrawable.Icon.SETTINGS, DashboardPage.SETUP),
        DashboardPage.EGRESS to
            tab(R.id.nav_egress_tab, R.string.nav_egress, UiIconDrawable.Icon.ROUTES, DashboardPage.EGRESS),
    )

    init {
        orientation = VERTICAL
        setBackgroundColor(GalsaNixTheme.black)
        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(context.dp(24), context.dp(20), context.dp(24), context.dp(8))
            addView(text(R.string.brand_mark, 13f, GalsaNixTheme.black).apply {
                background = GalsaNixTheme.statusSquare(context, GalsaNixTheme.red)
                gravity = Gravity.CENTER
            }, LayoutParams(context.dp(36), context.dp(36)))
            addView(
                text(R.string.brand_name, 17f, GalsaNixTheme.white),
                LayoutParams(-2, -2).withStartMargin(context.dp(12)),
            )
        }
        addView(header)
        // -1 and -2 are the platform's MATCH_PARENT and WRAP_CONTENT.
        addView(pageTitle, LayoutParams(-1, -2).apply { marginStart = context.dp(24) })
        // All four pages share one FrameLayout and fill it; show hides all but one with GONE.
        listOf(linkPage, setupPage, egressScroll, diagnosticsPage).forEach {
            content.addView(it, FrameLayout.LayoutParams(-1, -1))
        }
        // Zero height with weight 1 gives the page frame all the height left between the title and
        // the tab bar.
        addView(content, LayoutParams(-1, 0, 1f))
        val navigation = LinearLayout(context).apply {
            background = GalsaNixTheme.surface(context, GalsaNixTheme.panel, radiusDp = 0)
            // Each tab gets zero width and weight 1, so the three tabs split the bar's width
            // equally at 64 dp tall.
            tabs.values.forEach { addView(it, LayoutParams(0, context.dp(64), 1f)) }
        }
        addView(navigation, LayoutParams(-1, -2))
        show(DashboardPage.LINK)
    }

    fun show(destination: DashboardPage) {
        page = destination
        // Entering Setup refills host, port and both Setup switches from the latest state,
        // discarding unsaved edits to those fields; the key field is left alone.
        if (destination == DashboardPage.SETUP) state?.let(::fillSetup)
        linkPage.visibility = visibleIf(destination == DashboardPage.LINK)
        setupPage.visibility = visibleIf(destination == DashboardPage.SETUP)
        egressScroll.visibility = visibleIf(destination == DashboardPage.EGRESS)
        diagnosticsPage.visibility = visibleIf(destination == DashboardPage.DIAGNOSTICS)
        pageTitle.setText(
            when (destination) {
                DashboardPage.LINK -> R.string.link_page_title
                DashboardPage.SETUP -> R.string.setup_page_title
                DashboardPage.EGRESS -> R.string.egress_page_title
                DashboardPage.DIAGNOSTICS -> R.string.connection_details
            },
        )
        // Diagnostics is reached from Link, so the Link tab stays marked there.
        val marked = if (destination == DashboardPage.DIAGNOSTICS) DashboardPage.LINK else destination
        tabs.forEach { (target, tab) ->
            tab.setTextColor(if (target == marked) GalsaNixTheme.white else GalsaNixTheme.quiet)
        }
    }

    /** Shows a message on the Link page, such as a refused VPN permission, until [clearMessage]. */
    fun showMessage(resource: Int) {
        linkMessage.setText(resource)
        linkMessage.visibility = VISIBLE
    }

    /** Hides the Link page's message once a later start gets through. */
    fun clearMessage() {
        linkMessage.visibility = GONE
    }

    /** Whether a key has been typed into Setup but not saved yet. */
    val keyEntered: Boolean get() = keyInput.text.isNotBlank()

    fun render(state: DashboardState) {
        // Remembers whether this is the first state. If Setup was opened before any state arrived,
        // it is filled once here.
        val first = this.state == null
        this.state = state
        // The flag must stay set until both switches are updated. Otherwise each isChecked change
        // would fire changePaths and send a policy built from half-updated switches.
        rendering = true
        renderLink(state)
        wifiSwitch.isChecked = state.pathPolicy.wifiEnabled
        cellularSwitch.isChecked = state.pathPolicy.cellularEnabled
        rendering = false
        // Later renders never refill Setup, so incoming states do not overwrite what the user is
        // typing there.
        if (first && page == DashboardPage.SETUP) fillSetup(state)
        // Runs after this.state is stored, since renderKeyField reads the stored-key flag from it.
        renderKeyField()
        egressPage.render(state.egress, state.nowNanos)
        diagnosticsPage.render(state)
    }

    private fun renderLink(state: DashboardState) {
        // True when at least one path is allowed by policy; it is passed into the headline choice.
        val enabledPath = state.pathPolicy.wifiEnabled || state.pathPolicy.cellularEnabled
        val headline = connectionHeadline(state.vpnInterfaceRunning, state.egress, state.nowNanos, enabledPath)
        // "Configured" needs both a relay host and a stored key, and only picks between the two
        // stopped detail texts.
        val configured = state.relayHost.isNotEmpty() && state.hasStoredPreSharedKey
        val (title, detail) = when (headline) {
            ConnectionHeadline.DISCONNECTED ->
                R.string.link_title_stopped to
                    if (configured) R.string.link_detail_ready else R.string.link_detail_stopped
            ConnectionHeadline.CONNECTING -> R.string.link_title_running to R.string.link_detail_running
            ConnectionHeadline.CONNECTED -> R.string.link_title_connected to R.string.link_detail_connected
            ConnectionHeadline.BLOCKED -> R.string.link_title_blocked to R.string.link_detail_blocked
            ConnectionHeadline.ATTENTION -> R.string.link_title_attention to R.string.link_detail_attention
            ConnectionHeadline.PAUSED -> R.string.link_title_paused to R.string.link_detail_paused
        }
        headlineTitle.setText(title)
        headlineTitle.setTextColor(
            if (headline == ConnectionHeadline.CONNECTED) GalsaNixTheme.positive else GalsaNixTheme.white,
        )
        headlineDetail.setText(detail)
        graphic.vpnRunning = state.vpnInterfaceRunning
        // A path is drawn as validated only when the policy enables it and the platform reports it
        // VALIDATED; a validated but disabled path is drawn as not validated.
        graphic.wifiValidated = state.pathPolicy.wifiEnabled &&
            state.paths.wifi == PathAvailability.VALIDATED
        graphic.cellularValidated = state.pathPolicy.cellularEnabled &&
            state.paths.cellular == PathAvailability.VALIDATED
        wifiState.setText(pathState(state.pathPolicy.wifiEnabled, state.paths.wifi))
        cellularState.setText(pathState(state.pathPolicy.cellularEnabled, state.paths.cellular))
        startStop.setText(
            if (state.vpnInterfaceRunning) R.string.stop_galsanix_action else R.string.start_galsanix_action,
        )
        if (state.relayHost.isEmpty()) {
            endpoint.setText(R.string.endpoint_not_configured)
        } else {
            // Host and port are joined with a colon exactly as stored, with no checking of the
            // port text.
            endpoint.text = "${state.relayHost}:${state.relayPort}"
        }
        // The first matching branch wins. A running VPN overrides the rest, a missing host comes
        // next, and a stored key ranks above a key that is only entered.
        endpointMeta.setText(
            when {
                state.vpnInterfaceRunning -> R.string.endpoint_meta_vpn_running
                state.relayHost.isEmpty() -> R.string.endpoint_meta_not_ready
                state.hasStoredPreSharedKey -> R.string.endpoint_meta_key_stored
                state.hasPreSharedKey -> R.string.endpoint_meta_key_entered
                else -> R.string.endpoint_meta_key_required
            },
        )
        editRelay.visibility = visibleIf(state.relayHost.isNotEmpty())
        configureRelay.visibility = visibleIf(state.relayHost.isEmpty())
        // The summary follows the presenter's data policy, but only while the VPN interface runs;
        // otherwise it always reads unavailable.
        val presentation = EgressPresenter.present(state.egress, state.nowNanos)
        egressSummary.text = when {
            !state.vpnInterfaceRunning -> context.getString(R.string.server_egress_unavailable_summary)
            // For an open policy, the label is the catalog's compact name for the applied egress.
            // It falls back to the applied provider id, then to an empty string.
            presentation.dataPolicy == EgressDataPolicy.OPEN -> context.getString(
                R.string.server_egress_open_summary,
                state.egress.catalog?.compactLabelFor(state.egress.status?.applied)
                    ?: state.egress.status?.applied?.providerId?.value.orEmpty(),
            )
            presentation.dataPolicy == EgressDataPolicy.CLOSED ->
                context.getString(R.string.server_egress_closed_summary)
            else -> context.getString(R.string.server_egress_checking_summary)
        }
    }

    /**
     * The policy switch outranks availability: a disabled path reads disabled even when validated,
     * and any availability other than VALIDATED or LIMITED reads unavailable.
     */
    private fun pathState(enabled: Boolean, availability: PathAvailability) = when {
        !enabled -> R.string.path_disabled
        availability == PathAvailability.VALIDATED -> R.string.path_validated
        availability == PathAvailability.LIMITED -> R.string.path_limited
        else -> R.string.path_unavailable
    }

    private fun changePaths() {
        // Returns early during render so the policy is only sent for user toggles.
        if (rendering) return
        actions.onPathPolicy(PathPolicy(wifiSwitch.isChecked, cellularSwitch.isChecked))
    }

    /**
     * The key is never copied back into the form; a stored key is shown only through the hint,
     * badge and help text.
     */
    private fun fillSetup(state: DashboardState) {
        hostInput.setText(state.relayHost)
        portInput.setText(state.relayPort)
        setupWifi.isChecked = state.pathPolicy.wifiEnabled
        setupCellular.isChecked = state.pathPolicy.cellularEnabled
    }

    /**
     * Reads the stored-key flag from the last state. Before the first render it shows the "key
     * required" texts.
     */
    private fun renderKeyField() {
        val stored = state?.hasStoredPreSharedKey == true
        keyInput.hint = context.getString(
            if (stored) R.string.pre_shared_key_stored_hint else R.string.pre_shared_key_example,
        )
        keyHelp.setText(if (stored) R.string.pre_shared_key_stored_help else R.string.pre_shared_key_help)
        keyBadge.setText(if (stored) R.string.key_stored_badge else R.string.key_required_badge)
        keyBadge.background =
            GalsaNixTheme.solidSurface(context, if (stored) GalsaNixTheme.positive else GalsaNixTheme.amber)
        revealKey.setText(if (keyRevealed) R.string.hide_key_action else R.string.reveal_key_action)
    }

    /**
     * onSave returns null on success or the message to show on failure. The raw host, port and key
     * texts are passed unchecked.
     */
    private fun save() {
        val draft = RelayDraft(hostInput.text.toString(), portInput.text.toString(), keyInput.text.toString())
        val failure = actions.onSave(draft, PathPolicy(setupWifi.isChecked, setupCellular.isChecked))
        setupMessage.text = failure.orEmpty()
        setupMessage.visibility = visibleIf(failure != null)
        // On success the typed key is cleared and the Link page shown; on failure the key stays in
        // the field so the user can correct and retry.
        if (failure == null) {
            keyInput.text.clear()
            show(DashboardPage.LINK)
        }
    }

    /**
     * Builds the Link page from the fields declared above; the message line starts hidden until
     * showMessage.
     */
    private fun linkPage() = column(
        card(
            text(R.string.overview_label, 13f, GalsaNixTheme.muted),
            text(R.string.link_state_label, 12f, GalsaNixTheme.quiet),
            headlineTitle,
            headlineDetail,
            graphic,
        ),
        linkMessage.apply { visibility = GONE },
        startStop,
        card(
            text(R.string.paths_label, 13f, GalsaNixTheme.muted),
            pathRow(UiIconDrawable.Icon.WIFI, R.string.path_wifi, wifiState),
            wifiSwitch,
            pathRow(UiIconDrawable.Icon.MOBILE, R.string.path_cellular, cellularState),
            cellularSwitch,
        ),
        card(
            text(R.string.relay_label, 13f, GalsaNixTheme.muted),
            text(R.string.endpoint_label, 12f, GalsaNixTheme.quiet),
            endpoint,
            endpointMeta,
            editRelay,
            configureRelay,
            text(R.string.encryption_badge, 12f, GalsaNixTheme.positive),
            text(R.string.encryption_scope, 13f, GalsaNixTheme.muted),
        ),
        card(
            text(R.string.server_egress_label, 13f, GalsaNixTheme.muted),
            egressSummary,
            button(R.string.view_egress_action, primary = false) { show(DashboardPage.EGRESS) },
        ),
        button(R.string.connection_details, primary = false) { show(DashboardPage.DIAGNOSTICS) },
        DisclosureView(
            context,
            R.string.privacy_label,
            text(R.string.privacy_disclosure, 14f, GalsaNixTheme.muted).apply {
                setPadding(context.dp(18), 0, context.dp(18), context.dp(16))
            },
        ),
    )

    /**
     * Builds the Setup page; the badge row places the key label at weight 1 so the badge sits at
     * the row's end.
     */
    private fun setupPage() = column(
        text(R.string.setup_title, 20f, GalsaNixTheme.white),
        text(R.string.setup_intro, 14f, GalsaNixTheme.muted),
        card(
            text(R.string.relay_host_label, 13f, GalsaNixTheme.muted),
            hostInput,
            text(R.string.relay_port_label, 13f, GalsaNixTheme.muted),
            portInput,
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(text(R.string.pre_shared_key_label, 13f, GalsaNixTheme.muted), LayoutParams(0, -2, 1f))
                addView(keyBadge.apply { setPadding(context.dp(8), context.dp(3), context.dp(8), context.dp(3)) })
            },
            keyInput,
            revealKey,
            keyHelp,
        ),
        card(setupWifi, setupCellular),
        setupMessage.apply { visibility = GONE },
        button(R.string.back_to_link_action, primary = true) { save() },
    )

    private fun benchmarkView(): View {
        // The runner uses a single-thread executor of its own, and post delivers each callback on
        // this view's UI thread. This function runs once, while the Diagnostics page is built.
        val runner = CryptoComparisonRunner(Executors.newSingleThreadExecutor()) { post(it) }
        // Each run measures 5000 packets of TunnelConfig.VPN_MTU bytes.
        val config = NativeBenchmarkConfig(packetBytes = TunnelConfig.VPN_MTU, iterations = 5_000)
        return card(
            text(R.string.native_benchmark_intro, 14f, GalsaNixTheme.muted),
            text(R.string.native_benchmark_engine, 13f, GalsaNixTheme.quiet),
            button(R.string.native_benchmark_action, primary = false) {
                // The running text appears at once; the callback replaces it with either the
                // comparison result or the failure message.
                benchmarkResult.setText(R.string.native_benchmark_running)
                runner.run(config) { result ->
                    benchmarkResult.text = result.fold(
                        onSuccess = {
                            context.getString(
                                R.string.crypto_comparison_result,
                                it.galsaNix.megabitsPerSecond,
                                it.gotatun.megabitsPerSecond,
                            ) + "\n" + context.getString(
                                R.string.native_benchmark_result,
                                it.galsaNix.packets,
                                config.packetBytes,
                            )
                        },
                        onFailure = {
                            context.getString(R.string.native_benchmark_failed) + "\n" +
                                context.getString(
                                    R.string.native_benchmark_error,
                                    it.message ?: it.javaClass.simpleName,
                                )
                        },
                    )
                }
            },
            benchmarkResult,
        )
    }

    /**
     * The icon is drawn at the label's start and the label takes weight 1, which pushes the state
     * text to the row's end.
     */
    private fun pathRow(icon: UiIconDrawable.Icon, label: Int, stateText: TextView) = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(text(label, 16f, GalsaNixTheme.white).apply {
            setCompoundDrawablesRelativeWithIntrinsicBounds(UiIconDrawable(context, icon), null, null, null)
            compoundDrawablePadding = context.dp(10)
        }, LayoutParams(0, -2, 1f))
        addView(stateText)
    }

    /**
     * Every tab starts in the quiet colour; show recolours the marked one white.
     */
    private fun tab(id: Int, label: Int, icon: UiIconDrawable.Icon, destination: DashboardPage) =
        TextView(context).apply {
            this.id = id
            setText(label)
            GalsaNixTheme.applyLabelText(this, 12f, GalsaNixTheme.quiet)
            gravity = Gravity.CENTER
            setCompoundDrawablesRelativeWithIntrinsicBounds(null, UiIconDrawable(context, icon), null, null)
            background = GalsaNixTheme.interactive(context, GalsaNixTheme.panel, radiusDp = 0)
            isClickable = true
            setOnClickListener { show(destination) }
        }

    /**
     * Stacks page sections with 24 dp side padding and 14 dp between items, each item filling the
     * width.
     */
    private fun column(vararg views: View) = LinearLayout(context).apply {
        orientation = VERTICAL
        setPadding(context.dp(24), context.dp(12), context.dp(24), context.dp(28))
        views.forEach { addView(it, LayoutParams(-1, -2).withTopMargin(context.dp(14))) }
    }

    /**
     * Groups views on a surface background with 6 dp between them.
     */
    private fun card(vararg views: View) = LinearLayout(context).apply {
        orientation = VERTICAL
        background = GalsaNixTheme.surface(context)
        setPadding(context.dp(20), context.dp(14), context.dp(20), context.dp(18))
        views.forEach { addView(it, LayoutParams(-1, -2).withTopMargin(context.dp(6))) }
    }

    private fun scroll(view: View) = ScrollView(context).apply { addView(view) }

    private fun text(resource: Int, size: Float, color: Int) = text("", size, color).apply { setText(resource) }

    /**
     * Text of 20 sp or larger gets display styling, smaller text body styling; for example the 28
     * sp headline is display text and the 15 sp detail is body text.
     */
    private fun text(value: String, size: Float, color: Int) = TextView(context).apply {
        text = value
        if (size >= 20f) {
            GalsaNixTheme.applyDisplayText(this, size, color)
        } else {
            GalsaNixTheme.applyBodyText(this, size, color)
        }
    }

    private fun button(label: Int, primary: Boolean, onClick: () -> Unit) = Button(context).apply {
        setText(label)
        GalsaNixTheme.styleButton(this, primary)
        setOnClickListener { onClick() }
    }

    /**
     * The listener also fires when isChecked is set in code, which is why the Link switches rely
     * on the rendering guard.
     */
    private fun switch(label: Int, onChange: () -> Unit) = Switch(context).apply {
        setText(label)
        setTextColor(GalsaNixTheme.white)
        minHeight = context.dp(48)
        setOnCheckedChangeListener { _, _ -> onChange() }
    }

    private fun input(hint: Int, type: Int) = EditText(context).apply {
        this.hint = context.getString(hint)
        inputType = type
        setSingleLine(true)
        setHintTextColor(GalsaNixTheme.quiet)
        setTextColor(GalsaNixTheme.white)
        background = GalsaNixTheme.surface(context, GalsaNixTheme.panel, GalsaNixTheme.line, 12)
        setPadding(context.dp(12), context.dp(12), context.dp(12), context.dp(12))
    }

    private fun visibleIf(condition: Boolean) = if (condition) VISIBLE else GONE

    private companion object {
        /**
         * Both variants keep the text class and differ only in whether the key is masked.
         */
        const val KEY_HIDDEN = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        const val KEY_SHOWN = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
    }
}
