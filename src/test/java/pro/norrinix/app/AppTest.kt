/*
 * Checks that the launcher intent opens LoginActivity with an empty email field and labelled
 * buttons, and that the font scale is capped: 2.0 becomes 1.3, while 1.0 stays unchanged.
 */
package pro.norrinix.app

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class AppTest : StandInTest() {
    @Test fun launcherIntentOpensLoginWithItsViews() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // asSubclass fails the test at once if the launcher activity is not a LoginActivity.
        val a = open(Class.forName(intent.component!!.className).asSubclass(LoginActivity::class.java), intent)
        assertEquals("", a.findViewById<EditText>(R.id.email).text.toString())
        assertEquals(a.getString(R.string.enter), a.findViewById<Button>(R.id.submit).text)
        assertEquals(a.getString(R.string.login_by_tg), a.findViewById<Button>(R.id.tgLogin).text)
    }

    @Test fun fontScaleIsCappedAt1_3() {
        // The scale is set before the activity opens, so it reaches the activity through
        // attachBaseContext.
        RuntimeEnvironment.setFontScale(2f)
        assertEquals(1.3f, open(LoginActivity::class.java).resources.configuration.fontScale)
        RuntimeEnvironment.setFontScale(1f)
        assertEquals(1f, open(LoginActivity::class.java).resources.configuration.fontScale)
    }
}
