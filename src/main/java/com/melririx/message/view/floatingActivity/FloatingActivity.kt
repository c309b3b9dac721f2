/*
 * Shows one message thread inside a floating-styled window. onCreate reads a thread id from the
 * launching intent and hands it to the thread view model. It then binds the layout and moves the
 * embedded nav host to the popup destination, carrying the id as a Long. A missing or zero id
 * closes the activity at once. A stored preference can make taps on the outer frame close the
 * window.
 */
package com.melririx.message.view.floatingActivity

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.databinding.DataBindingUtil
import androidx.navigation.findNavController
import com.melririx.message.utils.SettingsManager
import com.melririx.message.utils.navigate
import com.melririx.message.databinding.ActivityFloatBinding
import com.melririx.message.view.base.BaseActivity
import com.melririx.message.view.base.BaseView
import com.melririx.message.view.thread.ThreadContainerViewModel
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.getViewModel
import com.melririx.message.R

class FloatingActivity() : BaseActivity<ActivityFloatBinding, BaseView, ThreadContainerViewModel>(), BaseView {
    override val vm: ThreadContainerViewModel by lazy {
        getViewModel<ThreadContainerViewModel>()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Orientation is locked to portrait on every API level except O (26), where it is left as
        // declared.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // apply the floating window style on top of the current theme
        theme?.applyStyle(R.style.FloatingWindowTheme, true)

        // Zero is both the default when the extra is absent and the value treated as having no
        // thread.
        val threadId = intent.getIntExtra("intent_extra_messages_threadid", 0)

        if (threadId != 0)
            // The id is set on the view model before the layout is bound, so the binding starts
            // with the thread already known.
            vm.setThreadId(threadId)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_float)
        binding.setVm(vm)
        binding.setView(this)

        if (threadId != 0) {
            // The destination reads the id as a Long under "thread_id", while the intent carries
            // an Int; for example, 42 becomes 42L.
            val bundle = bundleOf("thread_id" to threadId.toLong())
            navigate(findNavController(R.id.nav_host_fragment), R.id.action_popup, bundle)

            val settingsManager: SettingsManager = get()
            // The preference defaults to false, so outside taps close the window only when the
            // stored value is true.
            if (settingsManager.preferences.getBoolean(settingsManager.context.getString(R.string.pref_reply_close), false)) {
                findViewById<FrameLayout>(R.id.fl_parent).setOnClickListener {
                    finish()
                }
            }

        } else {
            // With no thread to show, the activity closes right after its content is set.
            finish()
        }

    }
}
