package pro.norrinix.app

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AddDeviceTest : StandInTest() {
    private lateinit var a: AddDeviceActivity

    private fun start() {
        signIn()
        a = open(AddDeviceActivity::class.java)
        // The "Нидерланды" card appearing means the catalog has loaded.
        until { shown(a, "Нидерланды") }
    }

    private fun subtitle() = a.findViewById<TextView>(R.id.subtitle).text.toString()
    /**
     * The shared intent arrives wrapped as EXTRA_INTENT inside the intent the screen starts.
     */
    private fun shared() = next(a).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    @Test fun createsDeviceAndSavesItsConfig() {
        start()
        tap(a, "Нидерланды")
        assertTrue(shown(a, "150 ₽/мес"))
        tap(a, "WireGuard")
        assertEquals(a.getString(R.string.step_mode), subtitle())
        tap(a, "Весь трафик")
        // Tapping a mode moves on to confirm, and back returns to the mode list, where the other
        // mode's hint is visible.
        a.onBackPressed()
        assertTrue(shown(a, "Только заблокированные сайты"))
        tap(a, "Выборочно")
        assertEquals("Нидерланды · WireGuard · Выборочно", subtitle())
        // A 24-hour trial, then 150 per month, with a discount of 50.
        assertTrue(shown(a, a.getString(R.string.confirm_trial_fmt, 24, 150)))
        assertTrue(shown(a, a.getString(R.string.discount_fmt, 50)))
        tap(a, a.getString(R.string.create_device))
        until { dialog()?.isShowing == true }
        assertEquals("split", stub.devicesOf(EMAIL).single().mode)
        assertTrue(texts(dialog()!!.window!!.decorView).contains(a.getString(R.string.config_saved_body, "wg-d1.conf")))
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val file = shared().getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared file's content must match the config fetched again for the only device.
        assertEquals(Api.config(app, Api.devices(app).single()).content, a.contentResolver.openInputStream(file)!!.reader().readText())
        until { a.isFinishing }
    }

    @Test fun protocolWithoutModesSkipsThatStepAndFreeOrPricedConfirm() {
        start()
        tap(a, "Германия")
        tap(a, "OpenVPN")
        // OpenVPN has no modes, so the mode step is skipped and the subtitle has two parts; it is
        // free, so confirm shows confirm_free.
        assertEquals("Германия · OpenVPN", subtitle())
        assertTrue(shown(a, a.getString(R.string.confirm_free)))
        a.onBackPressed()
        assertEquals(a.getString(R.string.step_protocol), subtitle())
        // The header arrow steps back like the system key, from the protocol step to the server
        // step.
        a.findViewById<View>(R.id.back).performClick()
        assertEquals(a.getString(R.string.step_server), subtitle())
        tap(a, "Нидерланды")
        tap(a, "VLESS")
        assertTrue(shown(a, a.getString(R.string.confirm_trial_fmt, 24, 200)))
        // VLESS is not discounted, so no discount line appears.
        assertFalse(shown(a, "Скидка"))
        tap(a, a.getString(R.string.create_device))
        until { a.isFinishing }
        assertTrue(shared().getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("vless://"))
    }

    @Test fun catalogFailureClosesAndRevokedSessionSignsOut() {
        signIn()
        // Nothing listens on port 1, so loading the catalog fails with an IOException and the
        // screen closes with a toast.
        Api.base = "http://localhost:1"
        val a = open(AddDeviceActivity::class.java)
        until { a.isFinishing }
        assertEquals(a.getString(R.string.catalog_failed), toast())
        Api.base = stub.url
        Api.saveSession(app, "revoked", EMAIL)
        val b = open(AddDeviceActivity::class.java)
        until { b.isFinishing }
        assertEquals(LoginActivity::class.java.name, started(b)!!.component!!.className)
        assertNull(Api.token(app))
    }
}
