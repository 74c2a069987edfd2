/*
 * Shows the route policy of an authenticated session as a vertical panel: a status line, any route
 * failure, one card per rule, and add and review buttons. The host pushes each EgressUiState
 * through render, which stores it and redraws every part, though rule cards are rebuilt only when
 * the policy, the pending flag or the loading flag changes. Dialogs collect edits and deletions,
 * validate them locally and pass a RouteRuleDraft or RouteRuleDeletion, stamped with the policy's
 * requested revision, to the Actions callbacks. The last submitted draft is kept so the review
 * button can reopen it after a failure.
 */
package dev.galsanix.app

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import dev.galsanix.core.MAX_ROUTE_RULES
import dev.galsanix.core.MAX_ROUTE_RULE_LABEL_BYTES
import dev.galsanix.core.RouteApplicationStatus
import dev.galsanix.core.RouteRule
import dev.galsanix.core.RouteRuleId
import dev.galsanix.core.RouteTargetDescriptor
import java.nio.charset.StandardCharsets

/**
 * Non-scrolling overrides surface that lists the managed routes of the current route policy
 * and lets the user add, edit and delete them through dialogs.
 */
class RouteOverridesView(context: Context, private val actions: Actions) : LinearLayout(context) {

    /**
     * Callbacks for outgoing changes: the view only hands them a validated draft or a deletion,
     * and it learns the outcome through later render calls.
     */
    data class Actions(
        val onSave: (RouteRuleDraft) -> Unit,
        val onDelete: (RouteRuleDeletion) -> Unit,
    )

    /**
     * The routes_loading text is only a placeholder, and renderPolicyMessage replaces it on every
     * authenticated render.
     */
    private val policyMessage = body(R.string.routes_loading, 13f, GalsaNixTheme.muted)
    /**
     * A polite live region lets screen readers announce a new failure without cutting off current
     * speech; the starting text is replaced by renderFailure.
     */
    private val failureMessage = body(R.string.routes_loading, 13f, GalsaNixTheme.white).apply {
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    /**
     * Holds one card per rule; rebuildRules clears it and fills it again.
     */
    private val routeList = LinearLayout(context).apply {
        id = R.id.route_rule_list
        orientation = VERTICAL
    }
    /**
     * Opens the editor for a new rule; renderActions decides whether the button is enabled and
     * what it reads.
     */
    private val addRoute = actionButton(R.string.route_add_action, false).apply {
        id = R.id.route_add_action
        setOnClickListener { showEditor() }
    }
    /**
     * Reopens the editor filled from the last submitted draft; it is visible only while a failure
     * is shown and that draft is still kept.
     */
    private val reviewEdit = actionButton(R.string.route_review_action, false).apply {
        setOnClickListener { lastSubmittedDraft?.let { showEditor(restored = it) } }
    }

    /**
     * Last rendered state. Dialogs and click handlers read it when they run, so showEditor and
     * confirmDelete see the policy current at that moment rather than when the button was built.
     */
    private var state: EgressUiState = EgressUiState.disconnected()
    /**
     * Inputs the rule cards were last built from; the starting null never equals a list, so the
     * first render always builds them.
     */
    private var rulesSignature: Any? = null
    /**
     * Set by submitDraft and cleared in render once a result arrives with nothing pending and no
     * failure.
     */
    private var lastSubmittedDraft: RouteRuleDraft? = null

    /**
     * Children are added in display order: status line, failure, rule list, add button, review
     * button.
     */
    init {
        orientation = VERTICAL
        addView(
            policyMessage,
            matchWrap(),
        )
        addView(
            failureMessage,
            matchWrap().apply { topMargin = context.dp(8) },
        )
        addView(
            routeList,
            matchWrap().apply { topMargin = context.dp(10) },
        )
        addView(
            addRoute,
            matchWrap().apply { topMargin = context.dp(12) },
        )
        addView(
            reviewEdit,
            matchWrap().apply { topMargin = context.dp(8); height = context.dp(50) },
        )
    }

    /**
     * Entry point for every state change. The state is stored first because every render helper
     * reads the field rather than taking a parameter.
     */
    fun render(state: EgressUiState) {
        this.state = state
        // Without an authenticated session the whole panel is hidden, and the early return leaves
        // every child as it was until the next authenticated render.
        visibility = if (state.sessionAuthenticated) VISIBLE else GONE
        if (!state.sessionAuthenticated) return

        // A finished result with nothing pending and no failure means the last submission has
        // settled, so the kept draft is dropped and the review button stays hidden.
        if (state.routeFailure == null &&
            state.routeMutation.pending == null &&
            state.routeMutation.lastResult != null
        ) {
            lastSubmittedDraft = null
        }
        renderPolicyMessage()
        renderFailure()
        rebuildRules()
        // Runs after the draft check above, since it shows or hides the review button from
        // lastSubmittedDraft.
        renderActions()
    }

    private fun renderPolicyMessage() {
        val policy = state.routePolicy
        policyMessage.visibility = VISIBLE
        // The first matching branch wins. A reload in progress therefore shows the refreshing text
        // even over a pending or failed-closed policy, and the default-provider note appears only
        // for a settled policy with at least one rule.
        policyMessage.text = when {
            policy == null && state.routePolicyLoading -> context.getString(R.string.routes_loading)
            policy == null -> context.getString(R.string.routes_unavailable)
            state.routePolicyLoading -> context.getString(R.string.routes_refreshing)
            policy.applicationStatus == RouteApplicationStatus.PENDING ->
                context.getString(R.string.routes_pending)
            // The policy's own status message, when present, is preferred over the generic
            // failed-closed text.
            policy.applicationStatus == RouteApplicationStatus.FAILED_CLOSED ->
                policy.statusMessage ?: context.getString(R.string.routes_failed_closed)
            policy.rules.isEmpty() -> context.getString(R.string.routes_empty)
            else -> {
                // The default provider is named by its catalog label when the catalog knows it,
                // otherwise by its raw id.
                val defaultTitle = state.catalog
                    ?.provider(policy.defaultProviderId)
                    ?.label
                    ?: policy.defaultProviderId.value
                context.getString(R.string.routes_default_note, defaultTitle)
            }
        }
    }

    private fun renderFailure() {
        val failure = state.routeFailure
        failureMessage.visibility = if (failure == null) GONE else VISIBLE
        // With no failure the text becomes null, and the view was already hidden on the line
        // above.
        failureMessage.text = failure?.let { context.getString(R.string.route_error_format, it.detail) }
    }

    private fun rebuildRules() {
        // Cards depend only on the policy and on whether editing is blocked, so these three values
        // decide whether they must be rebuilt. Renders that change anything else leave the
        // existing cards and buttons in place.
        val signature = listOf(
            state.routePolicy,
            state.routeMutation.pending != null,
            state.routePolicyLoading,
        )
        // List equality compares element by element, so the policy takes part through its equals.
        if (signature == rulesSignature) return
        rulesSignature = signature
        routeList.removeAllViews()
        val policy = state.routePolicy
        // A missing or empty policy gets no cards; the status line carries the loading,
        // unavailable or empty text instead.
        if (policy == null || policy.rules.isEmpty()) {
            routeList.visibility = GONE
            return
        }
        routeList.visibility = VISIBLE
        // Cards after the first get a 10dp gap above them.
        policy.rules.forEachIndexed { index, rule ->
            routeList.addView(
                routeRow(rule),
                matchWrap().apply { topMargin = if (index > 0) context.dp(10) else 0 },
            )
        }
    }

    /**
     * Builds one card: title with status chip, destination, the target it goes via, a warning when
     * that target is inactive, then edit and delete buttons.
     */
    private fun routeRow(rule: RouteRule): LinearLayout {
        // Only rebuildRules calls this, and it has already returned on a null policy, so the check
        // states that precondition.
        val policy = checkNotNull(state.routePolicy) { "Route row requires a route policy" }
        // May be null when the rule names a provider absent from the policy's targets; the via
        // text then falls back to the raw id.
        val target = policy.target(rule.targetProviderId)
        // Edit and delete are blocked while a change is pending or the policy is reloading. These
        // are the last two entries of the rules signature, so the cards are rebuilt whenever this
        // flag flips.
        val mutating = state.routeMutation.pending != null || state.routePolicyLoading
        return LinearLayout(context).apply {
            orientation = VERTICAL
            background = GalsaNixTheme.surface(context)
            setPadding(context.dp(18), context.dp(18), context.dp(18), context.dp(14))
            addView(
                LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(
                        dynamicBody(rule.label.value, 17f),
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                    )
                    addView(
                        dynamicLabel(ruleStatus(rule)).apply {
                            // Same priority as ruleStatus: disabled beats failed closed, which
                            // beats a revision mismatch. Keep both in step so the chip's color
                            // matches its text.
                            val statusColor = when {
                                !rule.enabled -> GalsaNixTheme.muted
                                policy.applicationStatus ==
                                    RouteApplicationStatus.FAILED_CLOSED -> GalsaNixTheme.red
                                // Differing requested and applied revisions are shown in amber,
                                // and ruleStatus labels them pending.
                                policy.requestedRevision != policy.appliedRevision -> GalsaNixTheme.amber
                                else -> GalsaNixTheme.positive
                            }
                            setTextColor(statusColor)
                            background = GalsaNixTheme.surface(
                                context,
                                GalsaNixTheme.panelRaised,
                                radiusDp = 8,
                            )
                            setPadding(context.dp(8), context.dp(4), context.dp(8), context.dp(4))
                        },
                        wrapWrap().apply { marginStart = context.dp(8) },
                    )
                },
                matchWrap(),
            )
            addView(
                dynamicBody(rule.destination.toString(), 14f, GalsaNixTheme.muted),
                matchWrap().apply { topMargin = context.dp(5) },
            )
            val via = context.getString(
                R.string.route_via_format,
                target?.label?.value ?: rule.targetProviderId.value,
            )
            // The via line turns amber when the target is missing or not actionable, which is also
            // when the warning below is added.
            addView(
                dynamicBody(
                    via,
                    13f,
                    if (target?.actionable == true) GalsaNixTheme.muted else GalsaNixTheme.amber,
                ),
                matchWrap().apply { topMargin = context.dp(5) },
            )
            if (target == null || !target.actionable) {
                addView(
                    dynamicBody(
                        context.getString(R.string.route_target_inactive),
                        12f,
                        GalsaNixTheme.amber,
                    ),
                    matchWrap().apply { topMargin = context.dp(4) },
                )
            }
            // Edit and delete share the row equally, each 48dp tall.
            val actions = LinearLayout(context).apply {
                orientation = HORIZONTAL
                addView(
                    actionButton(R.string.route_edit_action, false).apply {
                        isEnabled = !mutating
                        // Disabled buttons are dimmed to 45% opacity, the same value used for the
                        // add button.
                        alpha = if (isEnabled) 1f else 0.45f
                        contentDescription = context.getString(
                            R.string.route_edit_description,
                            rule.label.value,
                        )
                        // Opens the editor filled from this rule.
                        setOnClickListener { showEditor(rule) }
                    },
                    LinearLayout.LayoutParams(0, context.dp(48), 1f),
                )
                addView(
                    actionButton(R.string.route_delete_action, false).apply {
                        setTextColor(GalsaNixTheme.muted)
                        isEnabled = !mutating
                        alpha = if (isEnabled) 1f else 0.45f
                        contentDescription = context.getString(
                            R.string.route_delete_description,
                            rule.label.value,
                        )
                        // Deletion always goes through a confirmation dialog first.
                        setOnClickListener { confirmDelete(rule) }
                    },
                    LinearLayout.LayoutParams(0, context.dp(48), 1f).apply {
                        marginStart = context.dp(8)
                    },
                )
            }
            addView(
                actions,
                matchWrap().apply { topMargin = context.dp(10) },
            )
        }
    }

    /**
     * Sets the add button's visibility, enabled state and text, and the review button's
     * visibility.
     */
    private fun renderActions() {
        val policy = state.routePolicy
        // With no actionable target the editor would find no default target and would not open, so
        // adding is disabled.
        val actionableTarget = policy?.targets.orEmpty().any { it.actionable }
        // A missing policy counts as full, and the button is hidden in that case anyway. With
        // exactly MAX_ROUTE_RULES rules the button is disabled and shows the limit text.
        val atCapacity = policy == null || policy.rules.size >= MAX_ROUTE_RULES
        val mutating = state.routeMutation.pending != null || state.routePolicyLoading

        addRoute.visibility = if (policy == null) GONE else VISIBLE
        addRoute.isEnabled = actionableTarget && !atCapacity && !mutating
        addRoute.alpha = if (addRoute.isEnabled) 1f else 0.45f
        // Text priority is saving, then limit, then no target. A reload alone disables the button
        // but keeps the add text.
        addRoute.text = when {
            state.routeMutation.pending != null -> context.getString(R.string.route_saving_action)
            atCapacity -> context.getString(R.string.route_limit_action)
            !actionableTarget -> context.getString(R.string.route_no_target_action)
            else -> context.getString(R.string.route_add_action)
        }
        // The review button needs both a shown failure and a kept draft.
        reviewEdit.visibility =
            if (state.routeFailure == null || lastSubmittedDraft == null) GONE else VISIBLE
    }

    /**
     * Uses the same priority as the chip color in routeRow. The null-policy branch is not reached
     * from routeRow, which requires a policy, but it keeps the function total.
     */
    private fun ruleStatus(rule: RouteRule): String {
        val policy = state.routePolicy ?: return context.getString(R.string.route_status_unknown)
        if (!rule.enabled) return context.getString(R.string.route_status_disabled)
        if (policy.applicationStatus == RouteApplicationStatus.FAILED_CLOSED) {
            return context.getString(R.string.route_status_failed)
        }
        if (policy.requestedRevision != policy.appliedRevision) {
            return context.getString(R.string.route_status_pending)
        }
        return context.getString(R.string.route_status_applied)
    }

    /**
     * With existing the form edits a shown rule, with restored it is refilled from a kept draft,
     * and with neither it starts blank. Restored values win over existing ones field by field. The
     * save button validates without closing the dialog, so the user can correct input in place.
     */
    private fun showEditor(existing: RouteRule? = null, restored: RouteRuleDraft? = null) {
        val policy = state.routePolicy ?: return
        // Target preselection takes the draft's target, then the rule's, then the first actionable
        // one. With none of these the editor does not open at all.
        val defaultTarget = restored?.targetProviderId ?: existing?.targetProviderId
            ?: policy.targets.firstOrNull { it.actionable }?.providerId
            ?: return

        var selectedTarget = defaultTarget
        val labelInput = input(R.string.route_name_hint).apply {
            setText(restored?.label ?: existing?.label?.value.orEmpty())
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            maxLines = 1
        }
        val destinationInput = input(R.string.route_destination_hint).apply {
            // An existing rule's destination is shown as the canonical text of an Ipv4RoutePrefix
            // built from its network bytes and prefix length. That is the same form validateDraft
            // suggests when typed input is not canonical.
            setText(
                restored?.destination?.canonical
                    ?: existing?.let {
                        Ipv4RoutePrefix.fromCanonicalBytes(
                            it.destination.networkBytes(),
                            it.destination.prefixLength,
                        ).canonical
                    }
                    ?: "",
            )
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_URI
            maxLines = 1
        }
        val targetButton = actionButton(R.string.route_choose_target, false).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = GalsaNixTheme.interactive(
                context,
                GalsaNixTheme.panel,
                GalsaNixTheme.line,
                radiusDp = 12,
            )
            setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                UiIconDrawable(context, UiIconDrawable.Icon.DOWN),
                null,
            )
        }
        val enabledInput = CheckBox(context).apply {
            text = context.getString(R.string.route_enabled_label)
            // New rules start enabled unless a restored draft or an existing rule says otherwise.
            isChecked = restored?.enabled ?: existing?.enabled ?: true
            buttonTintList = ColorStateList.valueOf(GalsaNixTheme.white)
            setTextColor(GalsaNixTheme.white)
            minHeight = context.dp(48)
        }
        // Hidden until a validation fails; an assertive live region makes screen readers announce
        // the error at once.
        val errorMessage = dynamicBody("", 12f, GalsaNixTheme.amber).apply {
            visibility = View.GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE
        }

        // Shows the selected target's label, or its raw id when the policy has no such target, and
        // reuses that text in the content description.
        fun renderTarget() {
            val target = policy.target(selectedTarget)
            targetButton.text = target?.label?.value ?: selectedTarget.value
            targetButton.contentDescription = context.getString(
                R.string.route_via_description,
                targetButton.text,
            )
        }
        renderTarget()
        targetButton.setOnClickListener {
            // Only actionable targets can be picked. When the current target is inactive,
            // indexOfFirst yields -1 and no item starts checked.
            val targets = policy.targets.filter { it.actionable }
            if (targets.isEmpty()) return@setOnClickListener
            val checked = targets.indexOfFirst { it.providerId == selectedTarget }
            val dialog = AlertDialog.Builder(context)
                .setTitle(R.string.route_via_label)
                .setSingleChoiceItems(
                    targets.map { it.label.value }.toTypedArray(),
                    checked,
                ) { dialog, which ->
                    selectedTarget = targets[which].providerId
                    // The assignment above changes the variable the save handler reads, so the
                    // button text is refreshed to match it.
                    renderTarget()
                    dialog.dismiss()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
            dialog.setOnShowListener { applyGalsaNixStyle(dialog) }
            dialog.show()
        }

        val form = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(context.dp(22), context.dp(4), context.dp(22), 0)
            addView(field(R.string.route_name_label, labelInput), matchWrap())
            addView(
                field(R.string.route_destination_label, destinationInput),
                matchWrap().apply { topMargin = context.dp(12) },
            )
            addView(label(R.string.route_via_label), matchWrap().apply { topMargin = context.dp(14) })
            addView(targetButton, matchWrap().apply { topMargin = context.dp(7) })
            addView(enabledInput, matchWrap().apply { topMargin = context.dp(8) })
            addView(errorMessage, matchWrap().apply { topMargin = context.dp(7) })
        }
        // The positive button is created without a listener and gets one in the show listener. A
        // click then no longer closes the dialog by itself, and invalid input can keep it open.
        val dialog = AlertDialog.Builder(context)
            .setTitle(if (existing == null) R.string.route_add_title else R.string.route_edit_title)
            .setView(ScrollView(context).apply {
                addView(form)
                isFillViewport = false
            })
            .setPositiveButton(R.string.route_save_action, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        dialog.setOnShowListener {
            applyGalsaNixStyle(dialog)
            // The button exists only once the dialog is shown, which is why its listener is set
            // here.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // A restored draft's rule id wins, so reopening a failed edit still carries that
                // rule's id and skips that rule in the overlap check.
                val id = restored?.existingRuleId ?: existing?.id
                val draft = validateDraft(
                    policy = policy,
                    existing = existing,
                    existingId = id,
                    labelInput = labelInput.text.toString(),
                    destinationInput = destinationInput.text.toString(),
                    target = policy.target(selectedTarget),
                    enabled = enabledInput.isChecked,
                )
                when (draft) {
                    is DraftValidation.Invalid -> {
                        errorMessage.text = draft.detail
                        errorMessage.visibility = VISIBLE
                    }
                    is DraftValidation.Valid -> {
                        errorMessage.visibility = GONE
                        // Any prefix shorter than /32 covers more than one address and needs a
                        // second confirmation; cancelling it leaves the editor open with its
                        // input. A /32 saves directly.
                        if (draft.value.destination.prefixLength < 32) {
                            confirmBroadRoute(draft.value) {
                                submitDraft(draft.value)
                                dialog.dismiss()
                            }
                        } else {
                            submitDraft(draft.value)
                            dialog.dismiss()
                        }
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Result of local validation: either a draft ready to send, or a message for the editor's
     * error line.
     */
    private sealed interface DraftValidation {
        data class Valid(val value: RouteRuleDraft) : DraftValidation
        data class Invalid(val detail: String) : DraftValidation
    }

    /**
     * Checks run in a fixed order and return the first failure: name, destination syntax,
     * canonical form, target presence, target activity, then overlap with other rules.
     */
    private fun validateDraft(
        policy: RoutePolicySnapshot,
        existing: RouteRule?,
        existingId: RouteRuleId?,
        labelInput: String,
        destinationInput: String,
        target: RouteTargetDescriptor?,
        enabled: Boolean,
    ): DraftValidation {
        // Surrounding whitespace is dropped before the emptiness and length checks and is not kept
        // in the draft.
        val label = labelInput.trim()
        if (label.isEmpty()) {
            return DraftValidation.Invalid(context.getString(R.string.route_error_name))
        }
        // The limit counts UTF-8 bytes, not characters, so a name of ten 'é' takes 20 bytes.
        // Characters below space and DEL are also refused.
        if (label.toByteArray(StandardCharsets.UTF_8).size > MAX_ROUTE_RULE_LABEL_BYTES ||
            label.any { it < ' ' || it.code == 0x7f }
        ) {
            return DraftValidation.Invalid(context.getString(R.string.route_error_name_length))
        }

        val parsed = Ipv4RoutePrefix.parse(destinationInput)
        if (parsed is Ipv4PrefixParseResult.Invalid) {
            val detail = when (parsed.error) {
                Ipv4PrefixError.EMPTY -> R.string.route_error_destination_empty
                Ipv4PrefixError.INVALID_ADDRESS -> R.string.route_error_destination_address
                Ipv4PrefixError.INVALID_PREFIX -> R.string.route_error_destination_prefix
            }
            return DraftValidation.Invalid(context.getString(detail))
        }
        parsed as Ipv4PrefixParseResult.Valid
        // Input that parses but is not written canonically is refused. The canonical form goes
        // into the message and is not substituted silently.
        if (!parsed.inputWasCanonical) {
            return DraftValidation.Invalid(
                context.getString(R.string.route_error_destination_canonical, parsed.prefix.canonical),
            )
        }
        if (target == null) {
            return DraftValidation.Invalid(context.getString(R.string.route_error_target))
        }
        // An inactive target is only accepted when a rule keeps its current target while disabled.
        val keepsDisabledTarget = existing?.targetProviderId == target.providerId && !enabled
        if (!target.actionable && !keepsDisabledTarget) {
            return DraftValidation.Invalid(context.getString(R.string.route_error_target_inactive))
        }
        // Each other rule's destination is rebuilt as an Ipv4RoutePrefix and checked for overlap.
        // The rule being edited is skipped by id, and the first clash is named in the error.
        val overlap = policy.rules.firstOrNull { rule ->
            if (rule.id == existingId) return@firstOrNull false
            val existingPrefix = Ipv4RoutePrefix.fromCanonicalBytes(
                rule.destination.networkBytes(),
                rule.destination.prefixLength,
            )
            parsed.prefix.overlaps(existingPrefix)
        }
        if (overlap != null) {
            return DraftValidation.Invalid(
                context.getString(
                    R.string.route_error_overlap,
                    overlap.label.value,
                    overlap.destination.toString(),
                ),
            )
        }
        // The draft carries the requested revision it was built against as its base revision.
        return DraftValidation.Valid(
            RouteRuleDraft(
                baseRevision = policy.requestedRevision,
                existingRuleId = existingId,
                label = label,
                destination = parsed.prefix,
                targetProviderId = target.providerId,
                enabled = enabled,
            ),
        )
    }

    /**
     * Counts the addresses the prefix covers. For /24, 1L shl 8 is 256; for /0 it is 1L shl 32,
     * which is beyond Int, hence Long. The plural quantity is clamped to Int.MAX_VALUE while the
     * full count is still passed as a format argument.
     */
    private fun confirmBroadRoute(draft: RouteRuleDraft, confirmed: () -> Unit) {
        val addresses = 1L shl (32 - draft.destination.prefixLength)
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.route_scope_title)
            .setMessage(
                resources.getQuantityString(
                    R.plurals.route_scope_message,
                    addresses.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                    draft.destination.canonical,
                    addresses,
                ),
            )
            .setPositiveButton(R.string.route_scope_confirm) { _, _ -> confirmed() }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnShowListener { applyGalsaNixStyle(dialog) }
        dialog.show()
    }

    /**
     * The draft is stored before the callback runs, so a failure reported during or after it can
     * be reviewed.
     */
    private fun submitDraft(draft: RouteRuleDraft) {
        lastSubmittedDraft = draft
        actions.onSave(draft)
    }

    /**
     * The base revision is read when the dialog opens, not when the user confirms.
     */
    private fun confirmDelete(rule: RouteRule) {
        val policy = state.routePolicy ?: return
        val dialog = AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.route_delete_title, rule.label.value))
            .setMessage(R.string.route_delete_message)
            .setPositiveButton(R.string.route_delete_confirm) { _, _ ->
                actions.onDelete(
                    RouteRuleDeletion(
                        baseRevision = policy.requestedRevision,
                        ruleId = rule.id,
                    ),
                )
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnShowListener { applyGalsaNixStyle(dialog) }
        dialog.show()
    }

    /**
     * Stacks a label over a 50dp input; labelFor ties the label to the input's generated id for
     * accessibility.
     */
    private fun field(labelResource: Int, input: EditText): LinearLayout =
        LinearLayout(context).apply {
            orientation = VERTICAL
            addView(label(labelResource).apply { labelFor = input.id }, matchWrap())
            addView(input, LinearLayout.LayoutParams(-1, context.dp(50)).apply { topMargin = context.dp(6) })
        }

    private fun input(hintResource: Int): EditText = EditText(context).apply {
        // A label with `labelFor` must name a concrete view id, so View.NO_ID is not enough here.
        id = View.generateViewId()
        hint = context.getString(hintResource)
        setHintTextColor(GalsaNixTheme.quiet)
        setTextColor(GalsaNixTheme.white)
        textSize = 15f
        setSingleLine(true)
        setPadding(context.dp(12), 0, context.dp(12), 0)
        background = GalsaNixTheme.surface(context, GalsaNixTheme.panel, GalsaNixTheme.line, 12)
    }

    private fun label(resource: Int): TextView = TextView(context).apply {
        setText(resource)
        GalsaNixTheme.applyLabelText(this)
    }

    /**
     * For fixed resource text; dynamicBody applies the same styling to runtime strings.
     */
    private fun body(resource: Int, size: Float, color: Int): TextView = TextView(context).apply {
        setText(resource)
        GalsaNixTheme.applyBodyText(this, size, color)
        setLineSpacing(0f, 1.16f)
    }

    private fun dynamicBody(
        value: String,
        size: Float,
        color: Int = GalsaNixTheme.white,
    ): TextView = TextView(context).apply {
        text = value
        GalsaNixTheme.applyBodyText(this, size, color)
        setLineSpacing(0f, 1.16f)
    }

    /**
     * Small muted label used as a rule's status chip; routeRow overrides its color.
     */
    private fun dynamicLabel(value: String): TextView = TextView(context).apply {
        text = value
        GalsaNixTheme.applyLabelText(this, 10f, GalsaNixTheme.muted)
    }

    private fun actionButton(resource: Int, filled: Boolean): Button = Button(context).apply {
        setText(resource)
        GalsaNixTheme.styleButton(this, filled)
    }

    private fun divider(): View = View(context).apply {
        setBackgroundColor(GalsaNixTheme.lineQuiet)
    }

    /**
     * In layout params, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
     */
    private fun matchWrap() = LayoutParams(-1, -2)
    private fun wrapWrap() = LayoutParams(-2, -2)
}

/**
 * Sets the margin and returns the same params for chaining.
 */
private fun LinearLayout.LayoutParams.top(value: Int): LinearLayout.LayoutParams = apply { topMargin = value }

private fun LinearLayout.LayoutParams.start(value: Int): LinearLayout.LayoutParams = apply { marginStart = value }

/**
 * Every dialog in the view calls this from its show listener.
 */
private fun applyGalsaNixStyle(dialog: AlertDialog) = GalsaNixTheme.styleDialog(dialog)
