/*
 * Shows the general settings screen by inflating the settings_app_general preference XML into a
 * PreferenceFragmentCompat. The view-created and view-destroyed overrides only call the base
 * class, so the XML defines everything the screen does.
 */
package com.melririx.message.view.settings

import android.os.Bundle
import android.view.View

import androidx.preference.PreferenceFragmentCompat

import com.melririx.message.R

/**
 * Fragment class for handling general settings
 */
class GeneralSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_app_general, rootKey)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
