/*
 * Declares the settings screen's view contract and a view model that adds nothing to
 * BaseViewModel.
 */
package com.melririx.message.view.settings

import com.melririx.message.view.base.BaseView
import com.melririx.message.view.base.BaseViewModel

interface SettingsView : BaseView

class SettingsContainerViewModel : BaseViewModel<SettingsView>()
