/*
 * Builds Android views in code (padded vertical cards, centered horizontal rows, text labels,
 * clickable pill buttons and fixed-height spacers) and formats byte counts and elapsed seconds as
 * short strings. Sizes are given in dp and converted with dp. Each builder returns its view with
 * LinearLayout.LayoutParams already set, so it belongs inside a LinearLayout parent. No state is
 * shared, so calls can come in any order.
 */
package pro.norrinix.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/** Мелкие программные конструкторы UI (без XML) — стиль + хелперы */
object Ui {
    private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * Scales by screen density and truncates, e.g. 18 at density 2.75 is 49.5, which becomes 49
     * pixels.
     */
    fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()

    fun card(ctx: Context, pad: Int = 18, top: Int = 12): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.card)
        val p = dp(ctx, pad); setPadding(p, p, p, p)
        layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(ctx, top) }
    }

    fun row(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = LinearLayout.LayoutParams(MATCH, WRAP)
    }

    fun text(ctx: Context, value: CharSequence, size: Float = 14f, color: Int = R.color.text,
             bold: Boolean = false, top: Int = 0): TextView = TextView(ctx).apply {
        text = value; textSize = size
        // color is a color resource id resolved against the context theme, not an ARGB value.
        setTextColor(ctx.resources.getColor(color, ctx.theme))
        if (bold) setTypeface(typeface, Typeface.BOLD)
        layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(ctx, top) }
    }

    /** Кнопка-«таблетка» с нажатием */
    fun button(ctx: Context, label: CharSequence, primary: Boolean = false,
               danger: Boolean = false, onClick: () -> Unit): TextView = TextView(ctx).apply {
        text = label; textSize = 16f; gravity = Gravity.CENTER
        setTypeface(typeface, Typeface.BOLD)
        setBackgroundResource(if (primary) R.drawable.pill else R.drawable.row)
        // Primary buttons always get white text; danger only recolors non-primary buttons.
        setTextColor(if (primary) Color.WHITE else ctx.resources.getColor(
            if (danger) R.color.danger else R.color.text, ctx.theme))
        val p = dp(ctx, 15); setPadding(dp(ctx, 18), p, dp(ctx, 18), p)
        layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(ctx, 10) }
        isClickable = true; isFocusable = true
        setOnClickListener { onClick() }
    }

    fun spacer(ctx: Context, height: Int): View = View(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(MATCH, dp(ctx, height))
    }

    // ---- формат данных ----
    fun bytes(value: Long): String {
        // Zero and negative sizes both show a dash.
        if (value <= 0) return "—"
        val u = arrayOf("Б", "КБ", "МБ", "ГБ", "ТБ")
        var v = value.toDouble(); var i = 0
        // Stops at the last unit, so very large values stay in ТБ, e.g. 1572864 divides twice to
        // 1.5 with unit МБ.
        while (v >= 1024 && i < u.lastIndex) { v /= 1024; i++ }
        // Bytes and values of 100 or more drop the decimal, e.g. 150000 is 146.48 КБ, shown as
        // "146 КБ"; formatting uses the default locale.
        return if (v >= 100 || i == 0) "%.0f %s".format(v, u[i]) else "%.1f %s".format(v, u[i])
    }

    /**
     * Integer division truncates, so 7199 seconds is "1 ч"; negative input takes the first branch.
     */
    fun ago(seconds: Int): String = when {
        seconds < 60 -> "$seconds с"
        seconds < 3600 -> "${seconds / 60} мин"
        seconds < 86400 -> "${seconds / 3600} ч"
        else -> "${seconds / 86400} дн"
    }
}
