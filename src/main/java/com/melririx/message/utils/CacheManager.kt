/*
 * Wraps the default preferences in untyped put and get, choosing the typed preference call from
 * the runtime type of the value or default.
 */
package com.melririx.message.utils

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * Key-value store kept in the default SharedPreferences, so values survive a restart and are the
 * same ones the preference screens write.
 */
class CacheManager(context: Context) {

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    /** Stores a Boolean, Int or Long as such and anything else as its string; null removes the key. */
    fun put(key: String, value: Any?) {
        // One editor per call. apply updates memory at once and writes to disk in the background.
        prefs.edit().apply {
            when (value) {
                null -> remove(key)
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                else -> putString(key, value.toString())
            }
        }.apply()
    }

    /** The stored value of the default's type, or the default when the key is missing. */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: String, default: T): T {
        // A missing key returns the default untouched, even a null one.
        if (!prefs.contains(key)) return default
        // The default picks the read, so put("n", 3) then get("n", 0) gives 3, while a String or
        // null default reads a string.
        return when (default) {
            is Boolean -> prefs.getBoolean(key, default)
            is Int -> prefs.getInt(key, default)
            is Long -> prefs.getLong(key, default)
            else -> prefs.getString(key, default as String?)
        } as T
    }

    /**
     * Shortcuts that fix the type to Boolean.
     */
    fun getBoolean(key: String, default: Boolean) = get(key, default)

    fun putBoolean(key: String, value: Boolean) = put(key, value)
}
