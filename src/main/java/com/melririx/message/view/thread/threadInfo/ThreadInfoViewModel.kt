/*
 * Exposes SettingsManager to the thread settings screen and saves a per-thread bubble colour
 * picked in the colour picker.
 */
package com.melririx.message.view.thread.threadInfo

import b.o.a.f_2
import com.melririx.message.R
import com.melririx.message.utils.SettingsManager
import com.melririx.message.view.base.BaseView
import com.melririx.message.view.base.BaseViewModel

interface ThreadInfoView : BaseView

class ThreadInfoViewModel(private val settingsManager: SettingsManager) : BaseViewModel<ThreadInfoView>() {
    fun settings() = settingsManager
}

/** Stores the colour picked for the thread's sent bubbles. */
class ColorSelectionListener(private val fragment: ThreadInfoFragment, private val id: Long) : f_2.OnColorSelectedListener {
    override fun onColorSelected(color: Int) {
        val settings = fragment.vm.settings()
        // The key is the pref_accentColor string with the thread id appended, so each thread keeps
        // its own colour.
        settings.preferences().put(settings.context.getString(R.string.pref_accentColor) + id, color)
    }
}
