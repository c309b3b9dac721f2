/*
 * Color-picker listeners for the settings screens: the accent one saves the colour and has the
 * screen rebuilt, while the LED one passes the colour to its fragment.
 */
package com.melririx.message.view.settings

import b.o.a.f_2
import com.melririx.message.view.base.BaseActivity

/** Stores the accent colour picked and recreates the screen with it. */
class AccentColorListener(private val fragment: SettingsFragment) : f_2.OnColorSelectedListener {
    override fun onColorSelected(color: Int) {
        fragment.cacheManager.put("messages_accent_color", color)
        // The recreate flag is stored before recreate runs, so it is already set when the rebuilt
        // screen starts; recreate happens only when the activity is a BaseActivity.
        fragment.cacheManager.put("KEY_SHOULD_RECREATE", true)
        (fragment.activity as? BaseActivity<*, *, *>)?.recreate()
    }
}

/** Stores the LED colour picked and puts it on the notification channel. */
class ColorSelectedListener(private val fragment: NotificationSettingsFragment) : f_2.OnColorSelectedListener {
    override fun onColorSelected(color: Int) = fragment.applyLedColor(color)
}
