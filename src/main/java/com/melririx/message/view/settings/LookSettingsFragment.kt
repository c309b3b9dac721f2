/*
 * Shows the appearance settings and applies each change at once. onViewCreated tints the
 * background, fills in the day start and end summaries, opens 24-hour time pickers for those two
 * entries and attaches change listeners to text size, font weight, both font families and auto
 * dark mode. Each handler writes to CacheManager, sets KEY_SHOULD_RECREATE to true and, when the
 * host is a BaseActivity, recreates it so the screen is rebuilt with the new look. The summaries
 * read their times from SettingsManager, not from the cache.
 */
package com.melririx.message.view.settings

import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View

import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat

import com.melririx.message.R
import com.melririx.message.view.base.BaseActivity
import com.melririx.message.utils.CacheManager
import com.melririx.message.utils.PreferenceHelper
import com.melririx.message.utils.SettingsManager
import org.koin.android.ext.android.get

/**
 * Fragment for handling appearance settings
 *
 */
class LookSettingsFragment : PreferenceFragmentCompat() {
    /**
     * Both dependencies are fetched from Koin on first use, so Koin must be started before a
     * listener or onViewCreated first touches them.
     */
    private val cacheManager: CacheManager by lazy { get<CacheManager>() }
    private val settings: SettingsManager by lazy { get<SettingsManager>() }

    /**
     * Callback for the day-start picker: it caches the chosen hour and minute, refreshes the
     * summaries, then sets the recreate flag and recreates. The flag is written before recreate()
     * so it is already in the cache when the activity is rebuilt.
     */
    private val dayStartListener = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
        cacheManager.put("KEY_DARKMODE_START_HOUR", hourOfDay)
        cacheManager.put("KEY_DARKMODE_DAYSTART_MINUTE", minute)
        updateTimeSummaries()
        cacheManager.put("KEY_SHOULD_RECREATE", true)
        if (activity is BaseActivity<*, *, *>) {
            (activity as BaseActivity<*, *, *>).recreate()
        }
    }

    /**
     * Same sequence as dayStartListener, using the day-end cache keys for the hour and minute.
     */
    private val dayEndListener = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
        cacheManager.put("KEY_DARKMODE_DAYEND_HOUR", hourOfDay)
        cacheManager.put("KEY_DARKMODE_DAYEND_MINUTE", minute)
        updateTimeSummaries()
        cacheManager.put("KEY_SHOULD_RECREATE", true)
        if (activity is BaseActivity<*, *, *>) {
            (activity as BaseActivity<*, *, *>).recreate()
        }
    }

    /**
     * Update the summary view of the time when day starts and when night starts
     */
    private fun updateTimeSummaries() {
        (findPreference<Preference>(resources.getString(R.string.pref_daystart)))?.let { pref ->
            val dayStartHour = settings.dayStartHour().toString()
            val dayStartMinute = settings.dayStartMinute().toString()
            // Each part is zero-padded only when its decimal text is one character long, so hour 9
            // and minute 5 give 09:05, while 14 and 30 give 14:30.
            pref.summary = (if (dayStartHour.length == 1) "0$dayStartHour" else dayStartHour) + ":" + (if (dayStartMinute.length == 1) "0$dayStartMinute" else dayStartMinute)
        }

        (findPreference<Preference>(resources.getString(R.string.pref_dayend)))?.let { pref ->
            val dayEndHour = settings.dayEndHour().toString()
            val dayEndMinute = settings.dayEndMinute().toString()
            pref.summary = (if (dayEndHour.length == 1) "0$dayEndHour" else dayEndHour) + ":" + (if (dayEndMinute.length == 1) "0$dayEndMinute" else dayEndMinute)
        }
    }

    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_app_look, rootKey)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        // The background color comes from the current theme's themed_color_bg attribute, resolved
        // with the fragment's context, which may be null.
        view.setBackgroundColor(PreferenceHelper.getThemedColor(R.attr.themed_color_bg, context))
        // The summaries are filled here as well as in the picker callbacks, so they show the
        // stored times as soon as the screen appears.
        updateTimeSummaries()

        PreferenceHelper.setClickListener(this, R.string.pref_daystart) {
            // The picker opens on the currently stored time in 24-hour mode; if the fragment has
            // no context, the click does nothing.
            context?.let { TimePickerDialog(it, dayStartListener, settings.dayStartHour(), settings.dayStartMinute(), true).show() }
        }
        PreferenceHelper.setClickListener(this, R.string.pref_dayend) {
            context?.let { TimePickerDialog(it, dayEndListener, settings.dayEndHour(), settings.dayEndMinute(), true).show() }
        }

        (findPreference(resources.getString(R.string.pref_textsize)) as ListPreference?)?.let {
            // The new value is cached under the same key string as the preference itself;
            // returning true lets the ListPreference persist it as usual.
            it.setOnPreferenceChangeListener { _, newValue ->
                cacheManager.put(resources.getString(R.string.pref_textsize), newValue)
                cacheManager.put("KEY_SHOULD_RECREATE", true)
                if (activity is BaseActivity<*, *, *>) {
                    (activity as BaseActivity<*, *, *>).recreate()
                }
                true
            }
        }

        (findPreference(resources.getString(R.string.pref_fontweight)) as ListPreference?)?.let {
            it.setOnPreferenceChangeListener { _, newValue ->
                cacheManager.put(resources.getString(R.string.pref_fontweight), newValue)
                cacheManager.put("KEY_SHOULD_RECREATE", true)
                if (activity is BaseActivity<*, *, *>) {
                    (activity as BaseActivity<*, *, *>).recreate()
                }
                true
            }
        }

        (findPreference(resources.getString(R.string.pref_fontfamily_ui)) as ListPreference?)?.let {
            it.setOnPreferenceChangeListener { _, newValue ->
                cacheManager.put(resources.getString(R.string.pref_fontfamily_ui), newValue)
                cacheManager.put("KEY_SHOULD_RECREATE", true)
                if (activity is BaseActivity<*, *, *>) {
                    (activity as BaseActivity<*, *, *>).recreate()
                }
                true
            }
        }

        (findPreference(resources.getString(R.string.pref_fontfamily_content)) as ListPreference?)?.let {
            it.setOnPreferenceChangeListener { _, newValue ->
                cacheManager.put(resources.getString(R.string.pref_fontfamily_content), newValue)
                cacheManager.put("KEY_SHOULD_RECREATE", true)
                if (activity is BaseActivity<*, *, *>) {
                    (activity as BaseActivity<*, *, *>).recreate()
                }
                true
            }
        }

        (findPreference(resources.getString(R.string.pref_autodark)) as SwitchPreferenceCompat?)?.let {
            it.setOnPreferenceChangeListener {_, newValue ->
                val backgroundColors: Array<String> = resources.getStringArray(R.array.EntryValues)

                if (newValue == false) {
                    // Auto dark mode switched off: store a fixed background color
                    cacheManager.put(resources.getString(R.string.pref_backgroundColor), backgroundColors[0])
                    // Besides the cache, the background color preference is written with commit(),
                    // which is synchronous, so the value is saved before the activity is recreated
                    // below.
                    settings.preferences.edit().putString(settings.context.resources.getString(R.string.pref_backgroundColor), "1").commit()
                } else {
                    // Switching auto dark mode on hands the background over to
                    // SettingsManager.resetBackground instead of writing a color here.
                    settings.resetBackground()
                }

                cacheManager.put("KEY_SHOULD_RECREATE", true)
                if (activity is BaseActivity<*, *, *>) {
                    (activity as BaseActivity<*, *, *>).recreate()
                }
                true
            }
        }

        (findPreference<Preference>(resources.getString(R.string.pref_daystart)))?.let {
            // Unlike the other handlers, this one stores no value in the cache; it only sets the
            // recreate flag and recreates.
            it.setOnPreferenceChangeListener {
                _, _ ->
                cacheManager.put("KEY_SHOULD_RECREATE", true)
                if (activity is BaseActivity<*, *, *>) {
                    (activity as BaseActivity<*, *, *>).recreate()
                }
                true
            }
        }

        (findPreference<Preference>(resources.getString(R.string.pref_dayend)))?.let {
            // Same as the day-start handler, for the day-end entry.
            it.setOnPreferenceChangeListener {
                _, _ ->
                cacheManager.put("KEY_SHOULD_RECREATE", true)
                if (activity is BaseActivity<*, *, *>) {
                    (activity as BaseActivity<*, *, *>).recreate()
                }
                true
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
