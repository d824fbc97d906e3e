/*
 * Base of the Robolectric tests: each test gets a fresh StubServer with the account EMAIL /
 * "secret", and Api.base points at it; the stub stops after the test. Api calls run on IO threads,
 * so until pumps the main looper while polling a condition. texts, shown and tap search the
 * activity's view tree, and toast, dialog and started read Robolectric's shadows.
 */
package pro.norrinix.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pro.norrinix.stub.StubServer

/** Base of the tests: the app against a fresh stand-in server with one account. */
@RunWith(RobolectricTestRunner::class)
abstract class StandInTest {
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var stub: StubServer

    @Before fun startStub() {
        stub = StubServer()
        // Api.base is global, so tests that point it at port 1 rely on this reset before the next
        // test.
        Api.base = stub.url
        stub.addAccount(EMAIL, "secret")
    }

    @After fun stopStub() = stub.stop()

    /**
     * A real login against the stub, whose token is then stored as the session.
     */
    fun signIn() = Api.saveSession(app, Api.login(EMAIL, "secret"), EMAIL)

    /**
     * setup runs create, start and resume, so onResume work has already begun on return.
     */
    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().get()

    /** Runs the main looper until [done] holds, while the Api calls run on IO threads. */
    fun until(done: () -> Boolean) {
        // The limit is 10 s, after which check throws "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs main-thread work already posted, such as a coroutine resuming after
            // withContext.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Visible TextViews in depth-first order, Buttons and EditTexts included; only each view's own
     * visibility is checked.
     */
    fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString())

    /**
     * Substring match against any visible text.
     */
    fun shown(a: Activity, text: String) = texts(a.window.decorView).any { text in it }

    /** Taps the view that shows [text], or the clickable card around it. */
    fun tap(a: Activity, text: String) {
        // Exact text match; the first hit in depth-first order wins.
        fun find(v: View): View? = if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else v.takeIf { it is TextView && it.text.toString() == text }
        var v = find(a.window.decorView) ?: error("no $text")
        // Climbs to the nearest clickable ancestor, such as a card.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    fun started(a: Activity): Intent? = shadowOf(a).nextStartedActivity

    /** Waits for the next activity that [a] starts. */
    fun next(a: Activity): Intent {
        var intent: Intent? = null
        // Polls until the activity has started something, up to until's 10 s limit.
        until { started(a).also { intent = it } != null }
        return intent!!
    }

    companion object { const val EMAIL = "ann@example.com" }
}
