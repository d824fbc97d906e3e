/*
 * Checks the main list: a device card's texts, opening the device page with its key, the add
 * button, and the failed, empty and revoked-session paths.
 */
package pro.norrinix.app

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MainTest : StandInTest() {
    @Test fun listsDevicesThatOpenTheirPageAndAddsOne() {
        signIn()
        Api.createDevice(app, "de", "ovpn", "full")
        val a = open(MainActivity::class.java)
        until { shown(a, "Устройство 1") }
        // The card shows the name, the "server · protocol" subtitle and the status; the OpenVPN
        // device on "de" is active, not trial.
        assertEquals(listOf("Устройство 1", "Германия · OpenVPN", a.getString(R.string.status_active)),
            texts(a.findViewById(R.id.deviceList)))
        tap(a, "Устройство 1")
        val page = started(a)!!
        assertEquals(DeviceActivity::class.java.name, page.component!!.className)
        // DeviceActivity's intent carries the device key under "key".
        assertEquals("d1", page.getStringExtra("key"))
        a.findViewById<View>(R.id.addDevice).performClick()
        assertEquals(AddDeviceActivity::class.java.name, started(a)!!.component!!.className)
    }

    @Test fun emptyFailedAndRevoked() {
        signIn()
        Api.base = "http://localhost:1"
        val a = open(MainActivity::class.java)
        // Port 1 is unreachable, so the list shows the tap-to-retry text.
        until { shown(a, a.getString(R.string.load_failed_tap)) }
        Api.base = stub.url
        tap(a, a.getString(R.string.load_failed_tap))
        until { shown(a, a.getString(R.string.no_devices)) }

        Api.saveSession(app, "revoked", EMAIL)
        val b = open(MainActivity::class.java)
        until { b.isFinishing }
        assertEquals(LoginActivity::class.java.name, started(b)!!.component!!.className)
        assertNull(Api.token(app))
    }
}
