package pro.norrinix.app

import android.content.Context
import android.content.res.Configuration

/**
 * Caps the system font scale at [MAX]: a context whose scale is above the
 * cap is replaced by a configuration context using the capped scale; any
 * other context is returned unchanged.
 */
object FontScale {
    private const val MAX = 1.30f

    fun clamp(context: Context): Context {
        val conf = context.resources.configuration
        // A scale of exactly 1.30 or less keeps the original context.
        if (conf.fontScale <= MAX) return context
        // The configuration is copied so the shared resources configuration is left untouched; a
        // scale of 2.0 becomes 1.30.
        val adjusted = Configuration(conf).apply { fontScale = MAX }
        return context.createConfigurationContext(adjusted)
    }
}
