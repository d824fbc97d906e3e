/*
 * Covers LoginActivity: a saved session skips straight to the main screen, password login with its
 * input checks, emailed-code login with resend, rate limit and expiry, Telegram login by polling,
 * and the password reveal toggle. error returns the error text only while it is visible, and
 * opensMain checks the next activity started.
 */
package pro.norrinix.app

import android.content.Intent
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.time.Duration

class LoginTest : StandInTest() {
    private lateinit var a: LoginActivity

    private fun start() { a = open(LoginActivity::class.java) }
    private fun type(id: Int, text: String) = a.findViewById<EditText>(id).setText(text)
    private fun submit() = a.findViewById<View>(R.id.submit).performClick()
    private fun error() = a.findViewById<View>(R.id.error).takeIf { it.visibility == View.VISIBLE }?.let { (it as android.widget.TextView).text.toString() }
    private fun opensMain() = started(a)?.component?.className == MainActivity::class.java.name

    @Test fun savedSessionOpensMainAtOnce() {
        // With a stored session, the screen starts the main screen and finishes at once.
        signIn()
        start()
        assertTrue(opensMain())
        assertTrue(a.isFinishing)
    }

    @Test fun passwordLogin() {
        start()
        submit()
        assertEquals(a.getString(R.string.enter_email_first), error())
        // After trimming and lowercasing this becomes EMAIL, since the saved email is asserted to
        // equal EMAIL below.
        type(R.id.email, " Ann@Example.com ")
        submit()
        // Submitting with only an email gives fill_both without any request.
        assertEquals(a.getString(R.string.fill_both), error())
        type(R.id.password, "wrong")
        submit()
        until { error() == a.getString(R.string.bad_credentials) }
        type(R.id.password, "secret")
        submit()
        until { opensMain() }
        assertEquals(EMAIL, Api.email(a))
        assertEquals(emptyList<Api.Device>(), Api.devices(a))
    }

    @Test fun codeLogin() {
        start()
        // Switches to code login.
        a.findViewById<View>(R.id.switchMode).performClick()
        type(R.id.email, "typo@example.com")
        submit()
        until { a.findViewById<View>(R.id.code).visibility == View.VISIBLE }
        // Changing the email after the code field appears makes the next submit request a code for
        // the new address.
        type(R.id.email, "new@example.com")
        submit()
        until { shown(a, a.getString(R.string.code_sent, "new@example.com")) }
        // The stub's outbox holds (recipient, code) pairs.
        val code = stub.outbox.last().also { assertEquals("new@example.com", it.first) }.second
        type(R.id.code, "12")
        submit()
        // A two-digit code is rejected at once, with no wait and so no request.
        assertEquals(a.getString(R.string.bad_code), error())
        // A six-digit code that surely differs from the real one, so the server rejects it.
        type(R.id.code, if (code == "000000") "111111" else "000000")
        submit()
        until { error() == a.getString(R.string.bad_code) }
        type(R.id.code, code)
        submit()
        until { opensMain() }
        assertEquals("new@example.com", Api.email(a))
    }

    @Test fun codeTooSoonAndExpired() {
        // The first request succeeds with no error; the second, made right away for the same
        // email, gives too_soon.
        for (expect in listOf(null, R.string.too_soon)) {
            start()
            a.findViewById<View>(R.id.switchMode).performClick()
            type(R.id.email, EMAIL)
            submit()
            until { error() != null || a.findViewById<View>(R.id.code).visibility == View.VISIBLE }
            assertEquals(expect?.let { a.getString(it) }, error())
        }
        // A lifetime of 0 expires the code at once; an interval of 0 allows another request
        // immediately.
        stub.codeTtlMillis = 0
        start()
        a.findViewById<View>(R.id.switchMode).performClick()
        type(R.id.email, EMAIL)
        stub.codeIntervalMillis = 0
        submit()
        until { a.findViewById<View>(R.id.code).visibility == View.VISIBLE }
        type(R.id.code, stub.outbox.last().second)
        submit()
        until { error() == a.getString(R.string.code_expired) }
    }

    @Test fun telegramLogin() {
        start()
        a.findViewById<View>(R.id.tgLogin).performClick()
        var link: Intent? = null
        until { started(a)?.also { link = it } != null }
        assertEquals(Intent.ACTION_VIEW, link!!.action)
        assertTrue(shown(a, a.getString(R.string.tg_waiting)))
        // Each poll advances the main looper's clock by 3 s, then sleeps briefly so the IO call
        // can answer.
        val poll = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); Thread.sleep(50) }
        repeat(3) { poll() }
        // Before confirmation, polling starts no activity.
        assertNull(started(a))
        URL(link!!.dataString).readText()
        until { poll(); opensMain() }
        assertTrue(Api.token(a) != null)
    }

    @Test fun telegramStartFailureShowsNoConnection() {
        start()
        // With the server stopped, starting Telegram login fails and shows no_connection.
        stub.stop()
        a.findViewById<View>(R.id.tgLogin).performClick()
        until { error() == a.getString(R.string.no_connection) }
    }

    @Test fun revealShowsAndHidesPassword() {
        start()
        val password = a.findViewById<EditText>(R.id.password)
        type(R.id.password, "secret")
        a.findViewById<View>(R.id.reveal).performClick()
        // Reveal switches the input type and keeps the cursor at the end, which is 6, the length
        // of "secret".
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType)
        assertEquals(6, password.selectionEnd)
        a.findViewById<View>(R.id.reveal).performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, password.inputType)
        assertFalse(a.isFinishing)
    }
}
