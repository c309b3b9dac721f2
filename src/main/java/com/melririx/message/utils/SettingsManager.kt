package com.melririx.message.utils

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.preference.PreferenceManager
import com.melririx.message.R
import java.util.Calendar

/**
 * Reads the user's settings. Per-thread values are stored under the preference key followed by the
 * thread id; called without an id, a flag reads the global value.
 */
class SettingsManager(val context: Context, private val cacheManager: CacheManager) {

    val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun getCacheManager() = cacheManager

    fun preferences() = cacheManager

    private fun flag(key: Int, default: Boolean, id: Any = "") =
        preferences.getBoolean(context.getString(key) + id, default)

    fun isDeliveryReportEnabled() = flag(R.string.pref_deliveryreport, false)

    fun isLedEnabled(id: Any = "") = flag(R.string.pref_notificatonled, true, id)

    /** Vibrates only when both the thread and the global setting allow it. */
    fun isVibrationEnabled(id: Long) = flag(R.string.pref_vibration, true, id) && flag(R.string.pref_vibration, true)

    fun isShowSummary(id: Long) = flag(R.string.pref_showsummary, true, id)

    fun isWakeOnNotification(id: Long) = flag(R.string.pref_wakeonnotification, false, id)

    fun isCallButtonEnabled(id: Long) = flag(R.string.pref_callbutton, true, id)

    /** Offer the quick-reply popup in notifications. */
    fun isPopupEnabled() = flag(R.string.pref_popup, false)

    /** Seconds a message waits before it is sent, when it can still be cancelled. */
    val sendMode get() = preferences.getString(context.getString(R.string.pref_sendmode), "0")!!.toInt()

    val sendOnEnter get() = flag(R.string.pref_sendonenter, false)

    /** The thread's bubble colour, else the theme's. */
    fun selectedColor(activity: Activity, id: Long) =
        cacheManager.get(context.getString(R.string.pref_accentColor) + id, PreferenceHelper.getThemedColor(R.attr.bubbleTint_sent, activity))

    /** The stored notification sound, else the phone's. */
    fun getRingtoneUri(): Uri = cacheManager.get<String?>(context.getString(R.string.pref_sound), null)?.let(Uri::parse)
        ?: android.provider.Settings.System.DEFAULT_NOTIFICATION_URI

    /** Forgets the fixed background, as auto-dark chooses it. */
    fun resetBackground() = cacheManager.put(context.getString(R.string.pref_backgroundColor), null)

    fun isAutoDark() = flag(R.string.pref_autodark, false)

    fun dayStartHour() = cacheManager.get("KEY_DARKMODE_START_HOUR", 7)

    fun dayStartMinute() = cacheManager.get("KEY_DARKMODE_DAYSTART_MINUTE", 0)

    fun dayEndHour() = cacheManager.get("KEY_DARKMODE_DAYEND_HOUR", 19)

    fun dayEndMinute() = cacheManager.get("KEY_DARKMODE_DAYEND_MINUTE", 0)

    /** Whether the given time falls outside the day set by the auto-dark start and end. */
    fun isNight(time: Calendar = Calendar.getInstance()): Boolean {
        val now = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE)
        return now < dayStartHour() * 60 + dayStartMinute() || now >= dayEndHour() * 60 + dayEndMinute()
    }
}
