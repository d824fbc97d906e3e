/*
 * Base for multi-step screens that share the activity_step layout: a subclass fills container,
 * sets the title and subtitle through header, and toggles the spinner with busy. The header arrow
 * and the system back key both go through goBack, which subclasses override to step back within
 * their flow; by default it closes the screen. card, note and primaryButton build step views from
 * Ui, and handleFailure maps a 401 to sign-out and any other error to a toast.
 */
package pro.norrinix.app

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** Основа пошаговых экранов: шапка, шаги в [container] и их строительные блоки из [Ui]. */
abstract class StepActivity : AppCompatActivity() {

    /**
     * Set in onCreate, so subclasses may use it only after calling super.onCreate.
     */
    protected lateinit var container: LinearLayout
    private lateinit var progress: ProgressBar

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(FontScale.clamp(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_step)
        container = findViewById(R.id.container)
        progress = findViewById(R.id.progress)
        findViewById<View>(R.id.back).setOnClickListener { goBack() }
    }

    /**
     * Overridden so the system back key moves through the steps the same way the header arrow
     * does.
     */
    @Deprecated("Системная «назад» идёт по шагам, как и стрелка в шапке")
    override fun onBackPressed() = goBack()

    /** Шаг назад; по умолчанию экран закрывается. */
    protected open fun goBack() = finish()

    /**
     * A null subtitle hides the view instead of leaving an empty line.
     */
    protected fun header(title: String, subtitle: String?) {
        findViewById<TextView>(R.id.title).text = title
        findViewById<TextView>(R.id.subtitle).apply {
            text = subtitle
            visibility = if (subtitle == null) View.GONE else View.VISIBLE
        }
    }

    protected fun busy(on: Boolean) {
        progress.visibility = if (on) View.VISIBLE else View.GONE
    }

    /** Карточка выбора: заголовок, подсказка под ним и текст справа (цена). */
    protected fun card(title: String, hint: String?, right: String?, onClick: () -> Unit): View {
        val texts = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Zero width with weight 1 gives the text column all the space left of the right-hand
            // label, so long titles wrap instead of pushing the price off screen.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            addView(Ui.text(this@StepActivity, title, 16f, bold = true))
            if (hint != null) addView(Ui.text(this@StepActivity, hint, 13f, R.color.muted, top = 4))
        }
        val row = Ui.row(this).apply { addView(texts) }
        if (right != null) row.addView(Ui.text(this, right, 14f, R.color.accent, bold = true).apply {
            // WRAP_CONTENT keeps the price at its natural width beside the weighted column.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })
        return Ui.card(this).apply {
            addView(row)
            // The card itself is clickable, so a tap on any of its texts reaches onClick.
            isClickable = true
            setOnClickListener { onClick() }
        }
    }

    protected fun note(text: String): View = Ui.text(this, text, 14f, R.color.muted, top = 12)

    protected fun primaryButton(label: String, onClick: () -> Unit): View = Ui.button(this, label, primary = true, onClick = onClick)

    /** 401 — сессия отозвана, возврат ко входу; иначе сообщение об ошибке. */
    protected fun handleFailure(error: Throwable, messageRes: Int) {
        // signOut also finishes this screen.
        if (error is Api.ApiError && error.code == 401) Api.signOut(this)
        else Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show()
    }
}
