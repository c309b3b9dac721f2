/*
 * Builds the root settings screen from the settings_app XML, tints the icons of its non-group
 * preferences with the theme's colorPrimary, and wires each category entry to a navigation action.
 * onCreatePreferences runs before onViewCreated, so the preferences looked up in onViewCreated
 * already exist. Choosing a background color applies a theme style to the activity, turns auto
 * dark off, stores the choice in the cache manager along with a recreate flag, and then recreates
 * the activity. The accent color entry opens a color dialog, passing it the palette and the cached
 * current color in a Bundle.
 */
package com.melririx.message.view.settings

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.findNavController
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import b.o.a.f_2
import com.melririx.message.R
import com.melririx.message.utils.CacheManager
import com.melririx.message.utils.SettingsManager
import com.melririx.message.utils.navigate
import com.melririx.message.utils.PreferenceHelper
import com.melririx.message.utils.PreferenceHelper.setClickListener
import com.melririx.message.view.base.BaseActivity
import org.koin.android.ext.android.inject

class SettingsFragment : PreferenceFragmentCompat() {
    val cacheManager: CacheManager by inject()
    val settings: SettingsManager by inject()

    // Tints the icons of this preference and of all preferences nested in it
    fun tintPreference(preference: Preference, color: Int) {
        // Groups are only recursed into and never tinted themselves. A leaf with no icon is
        // skipped by the safe call. SRC_IN keeps the icon's shape but replaces its colours with
        // the given color.
        if (preference is PreferenceGroup) {
            for (i in 0 until preference.preferenceCount) {
                tintPreference(preference.getPreference(i), color)
            }
        } else {
            preference.icon?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.setBackgroundColor(PreferenceHelper.getThemedColor(R.attr.themed_color_bg, context))

        // While auto dark is on, the background color entry's summary is set to the auto dark
        // title.
        if (settings.isAutoDark()) findPreference<Preference>(resources.getString(R.string.pref_backgroundColor))?.setSummary(resources.getString(R.string.pref_autodark_title))

        setClickListener(this, R.string.pref_accentColor) {
            showAccentColorDialog()
        }

        setClickListener(this, R.string.prefcategory_look) {
            navigate(findNavController(), R.id.action_settingsFragment_to_lookSettingsFragment)
        }

        setClickListener(this, R.string.prefcategory_general) {
            navigate(findNavController(), R.id.action_settingsFragment_to_generalSettingsFragment)
        }

        setClickListener(this, R.string.prefcategory_notifications) {
            navigate(
                findNavController(),
                R.id.action_settingsFragment_to_notificationSettingsFragment
            )
        }

        setClickListener(this, R.string.prefcategory_compose) {
            navigate(
                findNavController(),
                R.id.action_settingsFragment_to_composeSettingsFragment
            )
        }

        setClickListener(this, R.string.prefcategory_reply) {
            navigate(
                findNavController(),
                R.id.action_settingsFragment_to_replySettingsFragment
            )
        }

        setClickListener(this, R.string.prefcategory_mms) {
            navigate(findNavController(), R.id.action_settingsFragment_to_MMSSettingsFragment)
        }

        // If the background color preference is missing, the change listener is never installed,
        // but the click listeners above are already set.
        val backgroundColorPref = findPreference<ListPreference>(
            resources.getString(R.string.pref_backgroundColor)
        ) ?: return

        backgroundColorPref.setOnPreferenceChangeListener { _, newValue ->
            val entryValues = resources.getStringArray(R.array.EntryValues)
            // EntryValues positions 0, 1 and 2 map to the light, dark and amoled styles. Any other
            // value applies no style but is still saved below.
            when (newValue as String) {
                entryValues[0] -> activity?.theme?.applyStyle(R.style.BgColorLight, true)
                entryValues[1] -> activity?.theme?.applyStyle(R.style.BgColorDark, true)
                entryValues[2] -> activity?.theme?.applyStyle(R.style.BgColorAmoled, true)
            }
            // commit writes synchronously, so auto dark is already off when the activity is
            // recreated below.
            settings.preferences.edit()
                .putBoolean(settings.context.resources.getString(R.string.pref_autodark), false)
                .commit()
            val prefName = resources.getString(R.string.pref_backgroundColor)
            cacheManager.put(prefName, newValue)
            // The recreate flag is stored in the same cache as the chosen value, just before the
            // recreate call.
            cacheManager.put("KEY_SHOULD_RECREATE", true)

            (activity as BaseActivity<*, *, *>).recreate()

            // Returning true lets the ListPreference persist newValue.
            true
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_app, rootKey)

        // This throws if the fragment is not attached to a context.
        val context = context!!
        val typedArray = context.theme.obtainStyledAttributes(intArrayOf(R.attr.colorPrimary))
        // getColor returns 0 if the attribute is not set. The array is recycled once the color has
        // been read.
        val color = typedArray.getColor(0, 0)
        typedArray.recycle()
        val screen = preferenceScreen
        tintPreference(screen, color)
    }

    private fun showAccentColorDialog() {
        context!!.run {
            val bundle = Bundle()
            bundle.putIntArray(
                "colors",
                resources.getIntArray(R.array.accent_colors)
            )
            // When no accent color is cached, the default is blue_500, or 0 if the fragment has no
            // context.
            val curColor = cacheManager.get(
                "messages_accent_color",
                context?.let { PreferenceHelper.getColorCompat(it, R.color.blue_500) } ?: 0
            )
            // The same current color is stored under both selection keys.
            bundle.putInt("selected_color", curColor)
            bundle.putInt("origina_selected_color", curColor)
            bundle.putCharSequence(
                "negative_button_text",
                resources.getString(R.string.cancel)
            )
            bundle.putBoolean("should_dismiss_on_color_selected", true)
            val listener =
                AccentColorListener(this@SettingsFragment)
            val dialog = f_2()
            dialog.arguments = bundle
            dialog.l = listener
            // This throws if the fragment has no fragment manager.
            dialog.show(fragmentManager!!, "dialog")
        }
    }
}
