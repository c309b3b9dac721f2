/*
 * Picks the first screen after launch from whether the app is ready and is the default SMS app.
 */
package com.melririx.message.view.start

import com.melririx.message.utils.PreferenceHelper
import com.melririx.message.view.base.BaseView
import com.melririx.message.view.base.BaseViewModel

interface StartView : BaseView {
    fun navigateToThreads()
    fun navigateToSetup()
}

class StartViewModel : BaseViewModel<StartView>() {

    /** Goes on to the conversations once the permissions and the SMS role are granted, else to setup. */
    fun onViewCreated() {
        // When isReady is false the default-app check is skipped; with no view attached, neither
        // navigation happens.
        if (isReady && PreferenceHelper.isDefaultSmsApp(context)) view?.navigateToThreads() else view?.navigateToSetup()
    }
}
