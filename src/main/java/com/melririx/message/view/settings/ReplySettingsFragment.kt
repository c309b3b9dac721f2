/*
 * Shows the reply settings screen by inflating settings_app_reply into the preference hierarchy;
 * onViewCreated adds nothing beyond the base behaviour.
 */
package com.melririx.message.view.settings

import android.os.Bundle
import android.view.View

import androidx.preference.PreferenceFragmentCompat

import com.melririx.message.R

class ReplySettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(
        savedInstanceState: Bundle?,
        rootKey: String?
    ) {
        setPreferencesFromResource(R.xml.settings_app_reply, rootKey)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
    }

}
