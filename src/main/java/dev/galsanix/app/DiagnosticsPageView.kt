/*
 * Shows the diagnostics screen: a back control, live download and upload rates with delivery
 * counts, and collapsible measurement notes and full report. It also holds a timing switch, a copy
 * button, the engine switch and a benchmark view supplied by the caller. The caller pushes each
 * DashboardState into render(), which syncs both switches, rebuilds the report text and computes
 * rates against a sample kept from an earlier call. Switch changes leave only through the onTiming
 * and onNativePipeline callbacks, and the rendering flag stops render()'s own updates from firing
 * them. The copy button places the report from the most recent render on the clipboard.
 */
package dev.galsanix.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

internal class DiagnosticsPageView(
    context: Context,
    benchmark: View,
    onTiming: (Boolean) -> Unit,
    onNativePipeline: (Boolean) -> Unit,
    onBack: () -> Unit,
) : ScrollView(context) {
    private val rates = text(R.string.diagnostics_waiting, 22f)
    private val counts = text(R.string.diagnostics_waiting)
    private val detailed = text(R.string.diagnostics_waiting)
    /**
     * Holds the text produced by the most recent render(). The copy button reads it at click time,
     * not at construction.
     */
    private var report = ""
    private val timingHelp = text(R.string.diagnostics_timing_help)
    private val nativePipeline = Switch(context).apply {
        setText(R.string.native_pipeline_toggle)
        setTextColor(GalsaNixTheme.white)
        minHeight = context.dp(48)
        // Only user changes reach the callback, because render() sets isChecked while rendering is
        // true.
        setOnCheckedChangeListener { _, checked -> if (!rendering) onNativePipeline(checked) }
    }
    private val timing = Switch(context).apply {
        setText(R.string.diagnostics_timing)
        setTextColor(GalsaNixTheme.white)
        minHeight = context.dp(48)
        setOnCheckedChangeListener { _, checked -> if (!rendering) onTiming(checked) }
    }
    /**
     * Baseline sample for the rate calculation. It is null until the first render() stores one.
     */
    private var previous: TunnelRateSample? = null

    // Suppresses switch callbacks while render() updates their state.
    private var rendering = false

    init {
        val page = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        page.setPadding(context.dp(24), context.dp(16), context.dp(24), context.dp(28))
        addView(page)
        // Each row fills the page width and wraps its height (-1 is MATCH_PARENT, -2 is
        // WRAP_CONTENT), with a 16 dp gap below.
        fun row(view: View) {
            page.addView(view, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = context.dp(16) })
        }
        val back = text(R.string.diagnostics_back).apply {
            minHeight = context.dp(48)
            gravity = Gravity.CENTER_VERTICAL
            isFocusable = true
            background = GalsaNixTheme.interactive(context, GalsaNixTheme.black)
            setOnClickListener { onBack() }
        }
        row(back)
        row(text(R.string.native_benchmark_label, 32f))
        row(text(R.string.diagnostics_intro))
        val statistics = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GalsaNixTheme.surface(context)
            setPadding(context.dp(20), context.dp(20), context.dp(20), context.dp(20))
            addView(rates)
            addView(counts, LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(16) })
        }
        row(statistics)
        row(DisclosureView(context, R.string.diagnostics_measurement_details, text(R.string.diagnostics_counter_scope).apply {
            setPadding(context.dp(16), 0, context.dp(16), context.dp(16))
        }))
        row(timing)
        row(timingHelp)
        row(DisclosureView(context, R.string.diagnostics_pipeline, detailed.apply {
            setPadding(context.dp(16), 0, context.dp(16), context.dp(16))
        }))
        val copy = Button(context).apply {
            setText(R.string.diagnostics_copy)
            GalsaNixTheme.styleButton(this, primary = true)
            setOnClickListener {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("GalsaNix diagnostics", this@DiagnosticsPageView.report))
            }
        }
        row(copy)
        row(text(R.string.diagnostics_engine, 20f))
        row(nativePipeline)
        row(text(R.string.native_pipeline_help))
        row(text(R.string.diagnostics_gotatun_unavailable))
        row(benchmark)
    }

    fun render(state: DashboardState) {
        // rendering is true only while the switches are being set, so these isChecked writes do
        // not call back into onTiming or onNativePipeline.
        rendering = true
        timing.isChecked = state.diagnostics.timingEnabled
        // Timing can be toggled only while the interface runs on the Kotlin pipeline. The engine
        // switch, by contrast, is enabled only while the interface is stopped.
        timing.isEnabled = state.vpnInterfaceRunning && !state.diagnostics.nativePipeline
        timingHelp.setText(if (state.diagnostics.nativePipeline) R.string.native_pipeline_timing_help else R.string.diagnostics_timing_help)
        nativePipeline.isChecked = state.nativePipelineSelected
        nativePipeline.isEnabled = !state.vpnInterfaceRunning
        rendering = false
        report = diagnosticReport(state.diagnostics)
        // The text is replaced only when the report differs, so an unchanged report leaves the
        // TextView's content untouched.
        if (detailed.text.toString() != report) detailed.text = report
        val currentSample = TunnelRateSample(state.diagnostics, state.nowNanos)
        // Rates are computed only while the interface runs. On the first render, previous is still
        // null when passed to tunnelRates.
        val rates = if (state.vpnInterfaceRunning) tunnelRates(previous, currentSample) else null
        // The baseline moves only when time has advanced. A repeated render at the same nowNanos
        // keeps the older sample rather than comparing a sample with itself. The baseline is also
        // updated while stopped.
        if (previous == null || previous?.nowNanos != currentSample.nowNanos) previous = currentSample
        // Stopped takes priority: when the interface is not running, the stopped text shows even
        // if a baseline exists. A null rate result shows the waiting text.
        this.rates.text = when {
            !state.vpnInterfaceRunning -> context.getString(R.string.diagnostics_stopped)
            rates == null -> context.getString(R.string.diagnostics_waiting)
            else -> context.getString(R.string.diagnostics_rates, rates.downloadMbps, rates.uploadMbps)
        }
        // Bytes are divided by 1_000_000.0 into decimal megabytes, for example 2_500_000 becomes
        // 2.5. The MTU is the one in the report header.
        counts.text = context.getString(
            R.string.diagnostics_counts, state.diagnostics.deliveredPackets, state.diagnostics.queueDrops,
            state.diagnostics.receivedBytes / 1_000_000.0, state.diagnostics.deliveredBytes / 1_000_000.0,
            TunnelConfig.VPN_MTU,
        )
        // The counts turn amber as soon as any delivery-queue drop is recorded, and stay muted
        // otherwise.
        counts.setTextColor(if (state.diagnostics.queueDrops > 0) GalsaNixTheme.amber else GalsaNixTheme.muted)
    }

    /**
     * Size picks the style. Below 20 gives muted body text. At 20 or more, the text is white body
     * text with display styling applied on top. Every variant gets 3 dp of extra line spacing.
     */
    private fun text(resource: Int, size: Float = 14f) = TextView(context).apply {
        setText(resource); GalsaNixTheme.applyBodyText(this, size, if (size < 20f) GalsaNixTheme.muted else GalsaNixTheme.white)
        if (size >= 20f) GalsaNixTheme.applyDisplayText(this, size)
        setLineSpacing(context.dp(3).toFloat(), 1f)
    }
}
