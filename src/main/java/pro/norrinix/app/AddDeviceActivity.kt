/*
 * Loads the catalog once, then walks the user through choosing a server, a protocol and, when that
 * protocol lists modes, a mode, before a confirmation page that creates the device. The current
 * step and the chosen server, protocol and mode are the only navigation state. Each choice moves
 * the step forward and calls render, which clears the container and rebuilds it for the new step.
 * On success the returned config goes to ConfigFiles, and the activity finishes once that flow
 * reports it is done.
 */
package pro.norrinix.app

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pick-and-create flow over the catalog, cascading server -> protocol ->
 * mode; both API calls run on the IO dispatcher.
 */
class AddDeviceActivity : StepActivity() {

    /**
     * Stays null until loadCatalog succeeds, so render and renderConfirm draw nothing before then.
     */
    private var catalog: Api.Catalog? = null
    private var step = STEP_SERVER

    private var server: Api.Server? = null
    private var protocol: Api.Protocol? = null
    private var mode: Api.Mode? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadCatalog()
    }

    private fun loadCatalog() {
        header(getString(R.string.add_device_title), null)
        busy(true)
        lifecycleScope.launch {
            val res = withContext(Dispatchers.IO) { runCatching { Api.catalog(this@AddDeviceActivity) } }
            busy(false)
            res.onSuccess { catalog = it; render() }
            // The activity stays open only for an ApiError with code 401; any other failure closes
            // it after handleFailure runs.
            res.onFailure { handleFailure(it, R.string.catalog_failed); if (it !is Api.ApiError || it.code != 401) finish() }
        }
    }

    override fun goBack() {
        if (step == STEP_SERVER) { finish(); return }
        step = when (step) {
            STEP_PROTOCOL -> STEP_SERVER
            STEP_MODE -> STEP_PROTOCOL
            // A protocol without modes jumps from protocol straight to confirm, so Back from
            // confirm has to skip the mode step as well.
            STEP_CONFIRM -> if (protocol?.modes.isNullOrEmpty()) STEP_PROTOCOL else STEP_MODE
            else -> { finish(); return }
        }
        render()
    }

    private fun render() {
        val cat = catalog ?: return
        container.removeAllViews()
        when (step) {
            STEP_SERVER -> {
                header(getString(R.string.add_device_title), getString(R.string.step_server))
                // Choosing a server clears protocol and mode so that choices made under another
                // server never reach the confirmation page.
                cat.servers.forEach { s -> container.addView(card(s.label, null, null) { server = s; protocol = null; mode = null; step = STEP_PROTOCOL; render() }) }
            }
            STEP_PROTOCOL -> {
                val s = server ?: return
                header(s.label, getString(R.string.step_protocol))
                // An empty mode list sends the user directly to confirm with mode left null.
                s.protocols.forEach { p -> container.addView(card(p.label, null, priceLabel(p.price)) { protocol = p; mode = null; step = if (p.modes.isEmpty()) STEP_CONFIRM else STEP_MODE; render() }) }
            }
            STEP_MODE -> {
                val p = protocol ?: return
                header(p.label, getString(R.string.step_mode))
                p.modes.forEach { m -> container.addView(card(m.label, m.hint, null) { mode = m; step = STEP_CONFIRM; render() }) }
            }
            STEP_CONFIRM -> renderConfirm()
        }
    }

    private fun renderConfirm() {
        val cat = catalog ?: return
        val s = server ?: return
        val p = protocol ?: return
        header(getString(R.string.step_confirm), listOfNotNull(s.label, p.label, mode?.label).joinToString(" · "))
        // A protocol priced above zero shows trial text built from the catalog's trialHours and
        // the price; a price of zero or less shows the free text.
        val text = if (p.price > 0) getString(R.string.confirm_trial_fmt, cat.trialHours, p.price) else getString(R.string.confirm_free)
        container.addView(note(text))
        // The discount note needs both a discounted protocol and a positive catalog
        // discountAmount.
        if (p.discounted && cat.discountAmount > 0) container.addView(note(getString(R.string.discount_fmt, cat.discountAmount)))
        container.addView(primaryButton(getString(R.string.create_device)) { create() })
    }

    private fun create() {
        val s = server ?: return
        val p = protocol ?: return
        // Falls back to the key "full" when the mode step was skipped.
        val modeKey = mode?.key ?: "full"
        busy(true)
        lifecycleScope.launch {
            val res = withContext(Dispatchers.IO) {
                runCatching {
                    val cfg = Api.createDevice(this@AddDeviceActivity, s.key, p.key, modeKey)
                    // Configs of kind "uri" are never written to storage. For other kinds save may
                    // return null, which present reports with a toast.
                    val uri = if (cfg.kind == "uri") null else ConfigFiles.save(this@AddDeviceActivity, cfg.filename, cfg.content)
                    cfg to uri
                }
            }
            busy(false)
            res.onSuccess { (cfg, uri) -> ConfigFiles.present(this@AddDeviceActivity, cfg, uri) { finish() } }
            // The activity stays on the confirm step after a failure, so the button can be pressed
            // again.
            res.onFailure { handleFailure(it, R.string.create_failed) }
        }
    }

    private fun priceLabel(price: Int) = if (price > 0) getString(R.string.price_month_fmt, price) else getString(R.string.price_free)

    private companion object {
        const val STEP_SERVER = 0
        const val STEP_PROTOCOL = 1
        const val STEP_MODE = 2
        const val STEP_CONFIRM = 3
    }
}
