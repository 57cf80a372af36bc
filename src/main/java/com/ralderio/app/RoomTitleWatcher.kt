/*
 * Saves the trimmed text of the watched field under "room_title" after each edit.
 */
package com.ralderio.app

import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher

/** Persists the room title as it is typed. */
class RoomTitleWatcher internal constructor(private val prefs: SharedPreferences) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // A null Editable is saved as an empty string.
        prefs.edit().putString("room_title", s?.toString().orEmpty().trim()).apply()
    }
}
