package com.melririx.message.view

import android.provider.Settings
import com.melririx.message.view.base.BaseView
import com.melririx.message.view.base.BaseViewModel

interface MainView : BaseView

class MainViewModel : BaseViewModel<MainView>() {

    /** A thread to open once the conversation list has loaded, such as a tapped notification's. */
    var selectedThreadId: Long? = null

    /** This device's id. */
    fun getCurrentUserId(): String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
