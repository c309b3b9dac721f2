/*
 * Shows the message-composing settings screen by inflating the settings_app_compose preference XML
 * into a PreferenceFragmentCompat. The view-created and view-destroyed overrides only call through
 * to the base class, so every behavior comes from that XML.
 */
package com.melririx.message.view.settings

import android.os.Bundle
import android.view.View

import androidx.preference.PreferenceFragmentCompat

import com.melririx.message.R

/**
 * Fragment for handling settings related to composing messages
 */
class ComposeSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_app_compose, rootKey)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
