package com.melririx.message.view.base

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melririx.message.utils.PreferenceHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

abstract class BaseViewModel<V : BaseView> : ViewModel(), KoinComponent {

    /** The screen this model drives while its view exists. */
    var view: V? = null

    val context: Context by inject()

    /** False when the host activity was restored from saved state rather than freshly started. */
    var firstRun = true

    fun isFirstRun() = firstRun

    /** Called once the view is created, with its fragment's arguments. */
    open fun onViewAttached(arguments: Bundle?) {}

    /** True once the app holds the permissions it reads and sends messages with. */
    val isReady get() = PreferenceHelper.hasPermissions(context)

    /** Runs the block off the main thread. */
    fun launch(block: suspend CoroutineScope.() -> Unit) = viewModelScope.launch(Dispatchers.IO, block = block)

    /** Runs the block on the main thread. */
    fun launchInScope(block: suspend CoroutineScope.() -> Unit) = viewModelScope.launch(Dispatchers.Main, block = block)
}
