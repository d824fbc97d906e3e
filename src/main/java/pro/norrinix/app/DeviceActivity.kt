/*
 * Shows one device, rebuilt from intent extras that the companion's intent() writes, then fetches
 * its traffic stats in the background to fill the chart and extend the status line. Every action
 * button first opens a confirm dialog, except config and rename, and then goes through perform.
 * perform runs the API call on Dispatchers.IO inside lifecycleScope, shows the progress bar while
 * it runs, and calls back on the main thread. After a successful rename or pause, the immutable
 * device copy is replaced, then render and loadStats run again, because render throws away every
 * view, including a chart that had already loaded.
 */
package pro.norrinix.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One device's page: current status, 30-day traffic, and the device's actions —
 * view/download the config, rename, pause/resume, extend, delete.
 */
class DeviceActivity : AppCompatActivity() {

    /**
     * Replaced with copy() after each successful rename or pause, so render reads the newest
     * state.
     */
    private lateinit var device: Api.Device
    private lateinit var body: LinearLayout
    private lateinit var progress: ProgressBar
    /**
     * The chart card that render created most recently, or null before the first render. loadStats
     * and renderChart rebuild its contents in place.
     */
    private var chart: LinearLayout? = null
    /**
     * Kept so the stats result can add the online or last-seen verdict after the card has been
     * built.
     */
    private var statusText: TextView? = null

    override fun attachBaseContext(newBase: Context) {
        // attachBaseContext runs before onCreate, so the wrapped context applies to all resources
        // and views this activity creates.
        super.attachBaseContext(FontScale.clamp(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device)

        // The keys must match the companion's intent(). A missing string extra becomes "", except
        // mode, which defaults to "full"; paused defaults to false.
        device = Api.Device(
            kind = intent.getStringExtra("kind") ?: "",
            key = intent.getStringExtra("key") ?: "",
            name = intent.getStringExtra("name") ?: "",
            protocol = intent.getStringExtra("protocol") ?: "",
            protocolLabel = intent.getStringExtra("protocolLabel") ?: "",
            server = intent.getStringExtra("server") ?: "",
            serverLabel = intent.getStringExtra("serverLabel") ?: "",
            device = intent.getStringExtra("device") ?: "",
            mode = intent.getStringExtra("mode") ?: "full",
            status = intent.getStringExtra("status") ?: "",
            paused = intent.getBooleanExtra("paused", false),
        )

        body = findViewById(R.id.body)
        progress = findViewById(R.id.progress)
        findViewById<android.view.View>(R.id.back).setOnClickListener { finish() }

        // render must run before loadStats, so chart and statusText exist when the async result
        // arrives.
        render()
        loadStats()
    }

    private fun busy(on: Boolean) {
        progress.visibility = if (on) android.view.View.VISIBLE else android.view.View.GONE
    }

    private fun toast(msg: CharSequence) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    private fun render() {
        findViewById<TextView>(R.id.title).text = device.name
        findViewById<TextView>(R.id.subtitle).text = device.subtitle
        // Clearing first makes render safe to call again after an action, without adding duplicate
        // cards.
        body.removeAllViews()

        // Status + traffic
        val traffic = Ui.card(this, top = 0)
        statusText = Ui.text(this, statusLine(), 16f, bold = true).also { traffic.addView(it) }
        body.addView(traffic)

        val chartCard = Ui.card(this)
        chartCard.addView(Ui.text(this, getString(R.string.traffic_30), 16f, bold = true))
        // Placeholder until the stats call returns.
        chartCard.addView(Ui.text(this, "…", 13f, R.color.muted, top = 8))
        body.addView(chartCard)
        chart = chartCard

        // Actions
        val actions = Ui.card(this)
        actions.addView(Ui.button(this, getString(R.string.get_config), primary = true) { openConfig() })
        actions.addView(Ui.button(this, getString(R.string.rename)) { askRename() })
        // The pause button is added only when canPause is true. Its label reflects the current
        // paused flag, so it reads resume while paused.
        if (device.canPause) {
            val label = if (device.paused) R.string.resume else R.string.pause
            actions.addView(Ui.button(this, getString(label)) { askPause() })
        }
        actions.addView(Ui.button(this, getString(R.string.extend)) { askExtend() })
        actions.addView(Ui.button(this, getString(R.string.delete), danger = true) { askDelete() })
        body.addView(actions)
    }

    private fun statusLine(): String {
        // Paused comes before trial, so a paused trial device shows as paused.
        return when {
            device.paused -> getString(R.string.status_paused)
            device.isTrial -> getString(R.string.trial)
            else -> getString(R.string.status_active)
        }
    }

    // ---- stats ----

    private fun loadStats() {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // runCatching on the IO dispatcher keeps network errors from crashing the
                // activity. The result is handled back on lifecycleScope's main dispatcher.
                runCatching { Api.deviceStats(this@DeviceActivity, device) }
            }
            result.onSuccess { renderChart(it) }
            result.onFailure {
                // On failure the placeholder is replaced by the title and a failure line; the
                // chart stays empty.
                chart?.let { c ->
                    c.removeAllViews()
                    c.addView(Ui.text(this@DeviceActivity, getString(R.string.traffic_30), 16f, bold = true))
                    c.addView(Ui.text(this@DeviceActivity, getString(R.string.stats_failed), 13f, R.color.muted, top = 8))
                }
            }
        }
    }

    private fun renderChart(s: Api.Stats) {
        // Update the status line with the online/last-seen verdict.
        if (s.measurable && !device.paused) {
            val seen = when {
                s.online -> getString(R.string.online)
                s.secondsAgo != null -> getString(R.string.last_seen_fmt, Ui.ago(s.secondsAgo))
                else -> getString(R.string.offline)
            }
            statusText?.text = "${statusLine()} · $seen"
        }

        // chart is null only before the first render.
        val c = chart ?: return
        c.removeAllViews()
        c.addView(Ui.text(this, getString(R.string.traffic_30), 16f, bold = true))

        if (!s.measurable) {
            c.addView(Ui.text(this, getString(R.string.traffic_unmeasurable), 13f, R.color.muted, top = 8))
            return
        }
        // Peak is the largest daily rx+tx sum, so a day's stacked bars together fill at most
        // barHeight. Empty days gives null, which becomes 0 and shows the no-traffic text.
        val peak = s.days.maxOfOrNull { it.rx + it.tx } ?: 0L
        if (peak <= 0L) {
            c.addView(Ui.text(this, getString(R.string.traffic_none), 13f, R.color.muted, top = 8))
            return
        }

        // One column per day, height proportional to that day's traffic.
        val barHeight = Ui.dp(this, 110)
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
            // The fixed row height, with gravity BOTTOM, anchors the bars to a common baseline.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, barHeight
            ).apply { topMargin = Ui.dp(this@DeviceActivity, 14) }
        }
        for (d in s.days) {
            val column = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.BOTTOM
                // Zero width with weight 1 splits the row evenly across the days, whatever their
                // count.
                layoutParams = LinearLayout.LayoutParams(0, barHeight, 1f).apply {
                    marginStart = 1; marginEnd = 1
                }
            }
            // Received is drawn above sent in each column. Because the column's gravity is BOTTOM,
            // the pair rests on the baseline.
            column.addView(bar(d.rx, peak, barHeight, R.color.accent))
            column.addView(bar(d.tx, peak, barHeight, R.color.muted))
            row.addView(column)
        }
        c.addView(row)
        c.addView(Ui.text(this, getString(R.string.chart_hint), 12f, R.color.muted, top = 8))
        c.addView(
            Ui.text(
                this,
                "${getString(R.string.received)}: ${Ui.bytes(s.totalRx)}    " +
                    "${getString(R.string.sent)}: ${Ui.bytes(s.totalTx)}",
                13f, R.color.muted, top = 6
            )
        )
        c.addView(Ui.text(this, getString(R.string.active_days_fmt, s.activeDays), 13f, R.color.muted, top = 2))
    }

    /**
     * Scales value against peak. With height 330, peak 1000, rx 600 and tx 400, the bars are 198
     * and 132, which fill the column. A value of 1 would round to 0, so it is raised to 2 to stay
     * visible; a value of 0 or less gives no bar.
     */
    private fun bar(value: Long, peak: Long, height: Int, colorRes: Int): android.view.View {
        val v = android.view.View(this)
        v.setBackgroundColor(resources.getColor(colorRes, theme))
        val h = if (value <= 0) 0 else (height * (value.toDouble() / peak)).toInt().coerceAtLeast(2)
        v.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h)
        return v
    }

    // ---- actions ----

    private fun confirm(message: CharSequence, action: CharSequence, onConfirm: () -> Unit) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(action) { _, _ -> onConfirm() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Run an API call off the main thread, then hand the result to onOk or report the failure. */
    private fun <T> perform(block: () -> T, onOk: (T) -> Unit) {
        // The progress bar is shown before launch and hidden before either callback runs, so onOk
        // and failure toasts run with it already hidden.
        busy(true)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { runCatching(block) }
            busy(false)
            result.onSuccess { value -> onOk(value) }
            result.onFailure { e ->
                // 402 gets its own message.
                val code = (e as? Api.ApiError)?.code
                toast(getString(if (code == 402) R.string.no_money else R.string.action_failed))
            }
        }
    }

    private fun askPause() {
        // The requested direction is captured when the dialog opens. The new state, however, comes
        // from the call's returned value, not from this request.
        val pause = !device.paused
        confirm(
            getString(if (pause) R.string.pause_confirm else R.string.resume_confirm, device.name),
            getString(if (pause) R.string.pause else R.string.resume)
        ) {
            perform({ Api.pauseDevice(this, device, pause) }) { paused ->
                device = device.copy(paused = paused)
                toast(getString(if (paused) R.string.done_paused else R.string.done_resumed))
                render()
                // Reloads the stats, because the new paused state changes whether the verdict is
                // shown.
                loadStats()
            }
        }
    }

    private fun askExtend() {
        confirm(getString(R.string.extend_confirm, device.name), getString(R.string.extend)) {
            perform({ Api.extendDevice(this, device) }) {
                toast(getString(R.string.done_extended))
            }
        }
    }

    private fun askDelete() {
        confirm(getString(R.string.delete_confirm, device.name), getString(R.string.delete)) {
            perform({ Api.deleteDevice(this, device) }) {
                toast(getString(R.string.done_deleted))
                // Closes the page, since the device no longer exists to show.
                finish()
            }
        }
    }

    private fun askRename() {
        val input = android.widget.EditText(this).apply {
            setText(device.name)
            // Puts the cursor after the current name.
            setSelection(text.length)
            hint = getString(R.string.rename_hint)
            setTextColor(resources.getColor(R.color.text, theme))
        }
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = Ui.dp(this@DeviceActivity, 20)
            setPadding(pad, pad / 2, pad, 0)
            addView(input)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.rename)
            .setView(wrap)
            .setPositiveButton(R.string.save) { _, _ ->
                val name = input.text.toString().trim()
                // The name is trimmed first. A blank or unchanged name closes the dialog without
                // any API call.
                if (name.isNotEmpty() && name != device.name) {
                    perform({ Api.renameDevice(this, device, name) }) {
                        device = device.copy(name = name)
                        toast(getString(R.string.done_renamed))
                        render()
                        // render rebuilt the chart card as a placeholder, so the stats must be
                        // fetched again.
                        loadStats()
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun openConfig() {
        // Fetching and saving both run inside the IO block. Only the pair of config and saved file
        // reaches the main thread.
        perform({
            val config = Api.config(this, device)
            // A link has nothing to save; only real files are written out.
            val saved = if (config.kind != "uri") {
                ConfigFiles.save(this, config.filename, config.content)
            } else null
            config to saved
        }) { (config, saved) ->
            ConfigFiles.present(this, config, saved)
        }
    }

    companion object {
        /**
         * Each field of the device goes into an extra that onCreate reads back under the same key,
         * so a new field needs to be added in both places.
         */
        fun intent(ctx: Context, d: Api.Device): Intent = Intent(ctx, DeviceActivity::class.java)
            .putExtra("kind", d.kind)
            .putExtra("key", d.key)
            .putExtra("name", d.name)
            .putExtra("protocol", d.protocol)
            .putExtra("protocolLabel", d.protocolLabel)
            .putExtra("server", d.server)
            .putExtra("serverLabel", d.serverLabel)
            .putExtra("device", d.device)
            .putExtra("mode", d.mode)
            .putExtra("status", d.status)
            .putExtra("paused", d.paused)
    }
}
