/*
 * Lets the setup screen report that setup is done; completeSetup forwards to the view and does
 * nothing while no view is attached.
 */
package com.melririx.message.view.setup

import com.melririx.message.view.base.BaseView
import com.melririx.message.view.base.BaseViewModel

interface SetupView : BaseView {
    fun onSetupComplete()
}

class SetupViewModel : BaseViewModel<SetupView>() {

    fun completeSetup() {
        view?.onSetupComplete()
    }
}
