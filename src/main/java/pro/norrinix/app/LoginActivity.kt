/*
 * Signs the user in by one of three routes: email and password, a one-time code requested for an
 * email, or a Telegram confirmation that is polled in the background. onCreate skips the screen
 * when a token is already stored, and otherwise wires the buttons to onSubmit, toggleMode and
 * startTgLogin. Each network call runs on Dispatchers.IO inside lifecycleScope and is wrapped in
 * runCatching. While it runs, busy disables the buttons, and the result returns to the main thread
 * to update the error or info line. Every successful route ends in finishLogin, which saves the
 * session and then replaces this screen with MainActivity.
 */
package pro.norrinix.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    /**
     * Decides which fields onSubmit reads and which controls toggleMode shows.
     */
    private enum class Mode { PASSWORD, CODE }

    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var code: EditText
    private lateinit var passwordBox: View   // контейнер строки пароля (с «глазом»)
    private lateinit var reveal: TextView    // «👁» показать/скрыть пароль
    private lateinit var submit: Button
    private lateinit var switchMode: TextView
    private lateinit var tgLogin: Button
    private lateinit var progress: ProgressBar
    private lateinit var error: TextView
    private lateinit var info: TextView

    private var mode = Mode.PASSWORD
    /**
     * Holds the email a code was last successfully requested for, and is null until then. onSubmit
     * compares it with the current email, so editing the address makes the next tap request a new
     * code instead of verifying.
     */
    private var codeSentTo: String? = null
    /**
     * Keeps the Telegram polling coroutine so a repeated tap or onDestroy can cancel it.
     */
    private var tgJob: Job? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(FontScale.clamp(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This returns before setContentView, so the lateinit views stay unassigned on this path.
        // onDestroy touches only tgJob, so it does not read them.
        if (Api.token(this) != null) { goToMain(); return }
        setContentView(R.layout.activity_login)

        email = findViewById(R.id.email)
        password = findViewById(R.id.password)
        code = findViewById(R.id.code)
        passwordBox = findViewById(R.id.passwordBox)
        reveal = findViewById(R.id.reveal)
        submit = findViewById(R.id.submit)
        switchMode = findViewById(R.id.switchMode)
        tgLogin = findViewById(R.id.tgLogin)
        progress = findViewById(R.id.progress)
        error = findViewById(R.id.error)
        info = findViewById(R.id.info)

        // Показать/скрыть пароль.
        reveal.alpha = 0.5f
        reveal.setOnClickListener {
            // The password counts as hidden only when inputType is exactly text|password, so the
            // toggle flips between that and text|visible-password. Changing inputType can move the
            // cursor, so the last step puts it back at the end.
            val hidden = password.inputType ==
                (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            password.inputType = if (hidden)
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            else
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            reveal.alpha = if (hidden) 1f else 0.5f
            password.setSelection(password.text.length)
        }

        switchMode.setOnClickListener { toggleMode() }
        submit.setOnClickListener { onSubmit() }
        tgLogin.setOnClickListener { startTgLogin() }
    }

    override fun onDestroy() {
        // Stops the Telegram polling loop when the screen is destroyed.
        tgJob?.cancel()
        super.onDestroy()
    }

    private fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /** Переключает между «пароль» и «код» — показывает только нужные поля и кнопку. */
    private fun toggleMode() {
        mode = if (mode == Mode.PASSWORD) Mode.CODE else Mode.PASSWORD
        hideMessages()
        if (mode == Mode.CODE) {
            passwordBox.visibility = View.GONE
            // The code field appears only after a code has been requested. Until then the submit
            // button reads as a request for a code rather than enter.
            code.visibility = if (codeSentTo != null) View.VISIBLE else View.GONE
            submit.setText(if (codeSentTo != null) R.string.enter else R.string.login_by_code)
            switchMode.setText(R.string.login_by_password)
        } else {
            passwordBox.visibility = View.VISIBLE
            code.visibility = View.GONE
            submit.setText(R.string.enter)
            switchMode.setText(R.string.login_by_code)
        }
    }

    /**
     * showError and showInfo each hide the other, so at most one message line is visible.
     */
    private fun hideMessages() { error.visibility = View.GONE; info.visibility = View.GONE }
    private fun showError(text: String) { error.text = text; error.visibility = View.VISIBLE; info.visibility = View.GONE }
    private fun showInfo(text: String) { info.text = text; info.visibility = View.VISIBLE; error.visibility = View.GONE }

    /**
     * Both the submit and Telegram buttons are disabled during a request so a second tap cannot
     * start a parallel one. switchMode stays enabled.
     */
    private fun busy(on: Boolean) {
        progress.visibility = if (on) View.VISIBLE else View.GONE
        submit.isEnabled = !on
        tgLogin.isEnabled = !on
    }

    private fun onSubmit() {
        val e = email.text.toString().trim().lowercase()
        if (e.isEmpty()) { showError(getString(R.string.enter_email_first)); return }
        if (mode == Mode.PASSWORD) {
            doPasswordLogin(e, password.text.toString())
        } else {
            // режим «код»: первый тап — запросить код на этот адрес, второй — войти по нему.
            if (codeSentTo != e) doRequestCode(e) else doVerifyCode(e, code.text.toString().trim())
        }
    }

    private fun doPasswordLogin(e: String, p: String) {
        if (p.isEmpty()) { showError(getString(R.string.fill_both)); return }
        hideMessages(); busy(true)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { Api.login(e, p) } }
            // busy(false) runs before the result branches, so the buttons come back on both
            // success and failure.
            busy(false)
            result.onSuccess { token -> finishLogin(token, e) }
                .onFailure { showError(describe(it, getString(R.string.bad_credentials))) }
        }
    }

    private fun doRequestCode(e: String) {
        hideMessages(); busy(true)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { Api.requestCode(e) } }
            busy(false)
            result.onSuccess {
                codeSentTo = e
                code.visibility = View.VISIBLE
                submit.setText(R.string.enter)
                showInfo(getString(R.string.code_sent, e))
                code.requestFocus()
            }.onFailure {
                // HTTP 429 gets its own message. Every other failure goes through describe with
                // no_connection as its auth text, so it shows no_connection.
                val msg = if (it is Api.ApiError && it.code == 429)
                    getString(R.string.too_soon) else describe(it, getString(R.string.no_connection))
                showError(msg)
            }
        }
    }

    private fun doVerifyCode(e: String, c: String) {
        // Codes shorter than four characters (after the trim in onSubmit) are rejected locally and
        // no request is sent.
        if (c.length < 4) { showError(getString(R.string.bad_code)); return }
        hideMessages(); busy(true)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { Api.verifyCode(e, c) } }
            busy(false)
            result.onSuccess { token -> finishLogin(token, e) }.onFailure {
                // The "expired" message check comes before the 401 check, so an expired code shows
                // code_expired whatever its status code.
                val msg = when {
                    it is Api.ApiError && it.message == "expired" -> getString(R.string.code_expired)
                    it is Api.ApiError && it.code == 401 -> getString(R.string.bad_code)
                    else -> describe(it, getString(R.string.no_connection))
                }
                showError(msg)
            }
        }
    }

    /**
     * Вход через Telegram: открываем ссылку входа, затем опрашиваем статус,
     * пока пользователь не подтвердит вход в Telegram (кратковременная неудача опроса
     * не валит сценарий — продолжаем, таймаут ловит зависание).
     */
    private fun startTgLogin() {
        hideMessages(); busy(true)
        // Cancelling the earlier job first keeps only one polling loop running.
        tgJob?.cancel()
        tgJob = lifecycleScope.launch {
            val tg = withContext(Dispatchers.IO) { runCatching { Api.startTgLogin() } }.getOrNull()
            // Both a thrown exception and a null result end the flow here with no_connection.
            if (tg == null) { busy(false); showError(getString(R.string.no_connection)); return@launch }
            // A failure to open the link, such as no app handling it, is swallowed and polling
            // still starts.
            runCatching {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(tg.link)))
            }
            showInfo(getString(R.string.tg_waiting))

            // 200 rounds × 3000 ms = 600 s. Each round waits before it polls, so the first check
            // comes 3 s after the link opens. A null from pollTgLogin, whether the request is
            // pending or failed, simply moves on to the next round.
            repeat(200) { // ~10 минут при шаге 3с — дальше считаем вход зависшим
                delay(3000)
                val token = withContext(Dispatchers.IO) {
                    runCatching { Api.pollTgLogin(tg.requestId) }.getOrNull()
                }
                if (token != null) {
                    busy(false)
                    // This route has no typed email, so it uses the one Api.email returns, or ""
                    // if there is none.
                    finishLogin(token, Api.email(this@LoginActivity).orEmpty())
                    return@launch
                }
            }
            // This is reached only when all 200 polls produced no token.
            busy(false)
            showError(getString(R.string.tg_timeout))
        }
    }

    private fun finishLogin(token: String, e: String) {
        // The session is saved before navigating, so the next launch takes the early exit in
        // onCreate.
        Api.saveSession(this, token, e)
        goToMain()
    }

    /**
     * A 401 ApiError maps to the caller's auth text, for example bad_credentials for password
     * login. Any other failure, including non-API exceptions, maps to no_connection.
     */
    private fun describe(it: Throwable, auth: String): String =
        if (it is Api.ApiError && it.code == 401) auth else getString(R.string.no_connection)
}
