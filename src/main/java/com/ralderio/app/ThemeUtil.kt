package com.ralderio.app

import android.content.Context

import androidx.appcompat.app.AppCompatDelegate

// Stores and applies the app's light / dark / system appearance mode.
object ThemeUtil {
    private const val PREFS = "ralderio_prefs"

    // light / dark / system
    fun saved(context: Context): String {
        // Missing or unrecognised stored values read as "system".
        val value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("theme", "system")
        return when (value) {
            "light", "dark", "system" -> value!!
            else -> "system"
        }
    }

    // Sets the default night mode according to the saved value.
    fun apply(context: Context) {
        val mode = when (saved(context)) {
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    fun set(context: Context, theme: String) {
        // The theme is stored unchecked; saved() maps bad values to "system". apply() updates
        // memory at once, so the following read sees it.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("theme", theme).apply()
        apply(context)
    }
}
