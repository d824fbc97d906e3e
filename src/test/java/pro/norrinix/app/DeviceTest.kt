package pro.norrinix.app

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class DeviceTest : StandInTest() {
    private lateinit var a: DeviceActivity

    /** Creates a device on the stand-in; [record] sets its traffic before the page opens as the main screen's card opens it. */
    private fun page(server: String, protocol: String, record: (String) -> Unit = {}): DeviceActivity {
        // Signs in only once, so several pages in one test share an account and its devices.
        if (Api.token(app) == null) signIn()
        Api.createDevice(app, server, protocol, "full")
        // The device just created is expected last in the list.
        val d = Api.devices(app).last()
        record(d.key)
        a = open(DeviceActivity::class.java, DeviceActivity.intent(app, d))
        return a
    }

    /**
     * Texts are collected depth-first from the body view.
     */
    private fun body() = texts(a.findViewById(R.id.body))
    private fun status() = body()[0]
    private fun confirm(button: Int = DialogInterface.BUTTON_POSITIVE) {
        until { dialog()?.isShowing == true }
        dialog()!!.getButton(button).performClick()
    }
    private fun action(label: Int, done: Int) {
        tap(a, a.getString(label))
        confirm()
        until { toast() == a.getString(done) }
    }

    @Test fun pageShowsStatusAndThirtyDaysOfTraffic() {
        // Day 0 gets 1 shl 20 bytes received and 512_000 sent, day 3 gets 2048 received, and a
        // handshake 10 s ago makes the device online. Totals: 1048576 + 2048 shows as "1.0 МБ",
        // and 512_000 / 1024 shows as "500 КБ"; two days with traffic give 2 active days.
        page("nl", "wg") { stub.traffic(it, 0, 1 shl 20, 512_000); stub.traffic(it, 3, 2048, 0); stub.handshake(it, 10) }
        assertEquals("Устройство 1", a.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Нидерланды · WireGuard", a.findViewById<TextView>(R.id.subtitle).text.toString())
        until { status() == "${a.getString(R.string.trial)} · ${a.getString(R.string.online)}" }
        // The body's child 1 is the chart, and its child 1 holds one bar per day, 30 in all.
        val chart = a.findViewById<ViewGroup>(R.id.body).getChildAt(1) as ViewGroup
        assertEquals(30, (chart.getChildAt(1) as ViewGroup).childCount)
        assertTrue(body().contains("Получено: 1.0 МБ    Отправлено: 500 КБ"))
        assertTrue(body().contains(a.getString(R.string.active_days_fmt, 2)))
    }

    @Test fun statusVerdicts() {
        page("nl", "wg") { stub.handshake(it, 7200) }
        // A handshake 7200 s ago reads "2 ч". A trial device has no pause button.
        until { status() == "${a.getString(R.string.trial)} · ${a.getString(R.string.last_seen_fmt, "2 ч")}" }
        assertFalse(shown(a, a.getString(R.string.pause)))
        page("de", "ovpn")
        // The OpenVPN device on "de" is active, and with no handshake it shows as offline.
        until { status() == "${a.getString(R.string.status_active)} · ${a.getString(R.string.offline)}" }
        Api.pauseDevice(app, Api.devices(app).last(), true)
        a = open(DeviceActivity::class.java, DeviceActivity.intent(app, Api.devices(app).last()))
        until { shown(a, a.getString(R.string.traffic_none)) }
        // A paused device shows only "paused", with no connectivity part.
        assertEquals(a.getString(R.string.status_paused), status())
    }

    @Test fun chartWithoutTrafficUnmeasurableOrFailed() {
        page("de", "ovpn")
        until { shown(a, a.getString(R.string.traffic_none)) }
        page("nl", "vless")
        // VLESS traffic cannot be measured, so the status shows just the trial, with no online
        // part.
        until { shown(a, a.getString(R.string.traffic_unmeasurable)) }
        assertEquals(a.getString(R.string.trial), status())
        Api.base = "http://localhost:1"
        // With the server unreachable, a hand-built Device still opens and shows stats_failed.
        a = open(DeviceActivity::class.java, DeviceActivity.intent(app, Api.Device("file", "d1", "x", "", "", "", "", "", "full", "", false)))
        until { shown(a, a.getString(R.string.stats_failed)) }
    }

    @Test fun getConfigSavesFileOrSharesLink() {
        page("de", "ovpn")
        tap(a, a.getString(R.string.get_config))
        // A file config asks for confirmation before sharing; the link below is shared with no
        // dialog.
        confirm()
        val file = next(a).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(Api.config(app, Api.devices(app)[0]).content, a.contentResolver.openInputStream(file)!!.reader().readText())
        page("nl", "vless")
        tap(a, a.getString(R.string.get_config))
        val text = next(a).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertEquals(Api.config(app, Api.devices(app)[1]).content, text)
    }

    @Test fun renameSendsOnlyANewName() {
        page("de", "ovpn")
        // A blank name and the unchanged name send nothing; only " Ноутбук " is sent, trimmed, so
        // exactly one toast appears.
        for (name in listOf("  ", "Устройство 1", " Ноутбук ")) {
            tap(a, a.getString(R.string.rename))
            until { dialog()?.isShowing == true }
            field(dialog()!!.window!!.decorView)!!.setText(name)
            confirm()
        }
        until { toast() == a.getString(R.string.done_renamed) }
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("Ноутбук", a.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Ноутбук", stub.devicesOf(EMAIL)[0].name)
        until { shown(a, a.getString(R.string.traffic_none)) }
    }

    @Test fun pauseAndResume() {
        page("de", "ovpn")
        action(R.string.pause, R.string.done_paused)
        assertTrue(stub.devicesOf(EMAIL)[0].paused)
        assertEquals(a.getString(R.string.status_paused), status())
        action(R.string.resume, R.string.done_resumed)
        assertFalse(stub.devicesOf(EMAIL)[0].paused)
        until { status() == "${a.getString(R.string.status_active)} · ${a.getString(R.string.offline)}" }
    }

    @Test fun extendNeedsMoney() {
        page("nl", "wg")
        // A trial WireGuard device costs 150, so extending fails until the account is funded with
        // 150; afterwards the device becomes active.
        action(R.string.extend, R.string.no_money)
        stub.fund(EMAIL, 150)
        action(R.string.extend, R.string.done_extended)
        assertEquals("active", stub.devicesOf(EMAIL)[0].status)
    }

    @Test fun deleteClosesThePageAndEmptiesTheList() {
        page("de", "ovpn")
        action(R.string.delete, R.string.done_deleted)
        // Delete closes the page, and a fresh main screen shows no devices.
        assertTrue(a.isFinishing)
        val main = open(MainActivity::class.java)
        until { shown(main, main.getString(R.string.no_devices)) }
    }

    /**
     * Depth-first search for the first EditText in the dialog's view tree.
     */
    private fun field(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }
}
