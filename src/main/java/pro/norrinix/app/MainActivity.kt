/*
 * Shows the signed-in account's devices as tappable cards and reloads them each time the screen
 * resumes. load shows the spinner, fetches Api.devices on an IO thread, then back on the main
 * thread rebuilds the list: one card per device, a "no devices" message for an empty list, or a
 * tap-to-retry message on failure. A 401 signs out instead. Cards open DeviceActivity, and the add
 * button opens AddDeviceActivity.
 */
package pro.norrinix.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Устройства аккаунта: карточка открывает страницу устройства, кнопка внизу — добавление. */
class MainActivity : AppCompatActivity() {

    private lateinit var deviceList: LinearLayout
    private lateinit var empty: TextView
    private lateinit var progress: ProgressBar

    override fun attachBaseContext(newBase: Context) {
        // The base context passes through FontScale.clamp before the activity uses it; tests
        // expect a font scale of 2 to arrive as 1.3.
        super.attachBaseContext(FontScale.clamp(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        deviceList = findViewById(R.id.deviceList)
        empty = findViewById(R.id.empty)
        progress = findViewById(R.id.progress)
        // The empty-state text doubles as the retry button after a failed load.
        empty.setOnClickListener { load() }
        findViewById<View>(R.id.addDevice).setOnClickListener { startActivity(Intent(this, AddDeviceActivity::class.java)) }
    }

    /** Список грузится при каждом показе, чтобы изменения на других экранах были видны по возвращении. */
    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load() {
        empty.visibility = View.GONE
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            // runCatching inside the IO block captures network, API and JSON errors as a Result,
            // so the coroutine does not crash; lifecycleScope cancels it when the activity is
            // destroyed.
            val result = withContext(Dispatchers.IO) { runCatching { Api.devices(this@MainActivity) } }
            progress.visibility = View.GONE
            // Clearing before adding keeps repeated onResume loads from duplicating cards; on
            // failure it also removes stale cards.
            deviceList.removeAllViews()
            result.onSuccess { devices ->
                devices.forEach { deviceList.addView(card(it)) }
                if (devices.isEmpty()) showEmpty(R.string.no_devices)
            }.onFailure {
                // signOut finishes this activity and opens the login screen.
                if (it is Api.ApiError && it.code == 401) Api.signOut(this@MainActivity) else showEmpty(R.string.load_failed_tap)
            }
        }
    }

    private fun showEmpty(text: Int) {
        empty.setText(text)
        empty.visibility = View.VISIBLE
    }

    private fun card(d: Api.Device) = Ui.card(this).apply {
        addView(Ui.text(this@MainActivity, d.name, 16f, bold = true))
        addView(Ui.text(this@MainActivity, d.subtitle, 13f, R.color.muted, top = 4))
        // paused is checked first, so a paused trial device shows as paused.
        val status = when {
            d.paused -> R.string.status_paused
            d.isTrial -> R.string.trial
            else -> R.string.status_active
        }
        addView(Ui.text(this@MainActivity, getString(status), 13f, R.color.accent, top = 4))
        // The whole card is the click target, not just its texts.
        isClickable = true
        setOnClickListener { startActivity(DeviceActivity.intent(this@MainActivity, d)) }
    }
}
