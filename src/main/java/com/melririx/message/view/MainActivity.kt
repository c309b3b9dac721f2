/*
 * Starts the app's main screen. It first reads an optional thread id from the launching intent and
 * stores it on the view model before super.onCreate runs. It then inflates the layout through data
 * binding and binds the view model and this activity as the view. Finally it starts App Center
 * analytics and crash reporting and logs a Facebook app event.
 */
package com.melririx.message.view

import android.os.Bundle
import androidx.databinding.DataBindingUtil
import com.facebook.appevents.AppEventsLogger
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.melririx.message.R
import com.melririx.message.databinding.MainBinding
import com.melririx.message.view.base.BaseActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class MainActivity : BaseActivity<MainBinding, MainView, MainViewModel>(), MainView {

    override val vm: MainViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {

        val threadId = intent.getLongExtra("intent_extra_messages_threadid", 0)

        // The extra defaults to 0, so only a real id replaces vm.selectedThreadId. A missing extra
        // leaves the view model's current selection untouched.
        if(threadId != 0L){
            vm.selectedThreadId = threadId
        }

        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_main)

        binding.setVm(vm)

        binding.setView(this)

        // Initialize App Center analytics and crash reporting:
        AppCenter.start(application, "YOUR_APP_CENTER_SECRET", Analytics::class.java, Crashes::class.java)


        //Initialize Facebook App Events:
        val eventsLogger = AppEventsLogger.newLogger(this)
        eventsLogger.logEvent("test")
    }
}
