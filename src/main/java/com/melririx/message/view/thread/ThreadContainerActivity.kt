/*
 * Hosts the thread screens. It takes a thread id from the launching intent, stores it in
 * ThreadContainerViewModel, binds the layout and starts the nav_thread graph with a thread_id
 * argument. Fragments such as MediaPickerFragment get the same view model through sharedViewModel,
 * so its state lives at activity scope.
 */
package com.melririx.message.view.thread

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.databinding.DataBindingUtil
import androidx.navigation.fragment.NavHostFragment
import com.melririx.message.R
import com.melririx.message.databinding.ThreadContainerBinding
import com.melririx.message.view.base.BaseActivity
import com.melririx.message.view.base.ThreadContainerView
import org.koin.androidx.viewmodel.ext.android.viewModel

class ThreadContainerActivity : BaseActivity<ThreadContainerBinding, ThreadContainerView, ThreadContainerViewModel>(), ThreadContainerView {

    override val vm: ThreadContainerViewModel by viewModel()

    fun forceCrash(view: View) {
        throw RuntimeException("This is a crash")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Int extra defaults to 0, and 0 counts as no id, so in that case the view model's
        // thread id is left as it was.
        val threadid = intent.getIntExtra("intent_extra_messages_threadid",0)
        if (threadid!= 0){
            vm.setThreadId(threadid)
        }
        binding = DataBindingUtil.setContentView(this, R.layout.activity_threadcontainer)
        binding.vm = vm
        binding.view = this

        // The Long extra thread_id is a separate key from the Int extra above; when it is missing,
        // the argument falls back to whatever vm.threadId holds.
        val bundle = bundleOf()
        //Navigation arguments inside bundle
        bundle.putLong("thread_id", intent.getLongExtra("thread_id", vm.threadId))

        //Navigation arguments inside bundle ends

        val host = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment) as NavHostFragment

        // The nav host is found in the layout set by setContentView above, so this must run after
        // it; setGraph hands the bundle to the graph's start destination.
        host.navController
            .setGraph(R.navigation.nav_thread, bundle)

    }

    fun onKeyMetric(view: View) {
        val analytics = b.f.a.c.b_2.j()
        val eventVideoPlayed = b.f.a.c.n("Video Played")
        val valueCategory = "Comedy"
        val propsCategory = eventVideoPlayed.b_4
        val keyCategory = "Category"
        if (!propsCategory.a.a(keyCategory, "key") &&
            !propsCategory.a.a(valueCategory, "value")) {
            propsCategory.a(propsCategory.a.a(keyCategory), propsCategory.a.a(valueCategory))
        }
        val valueLength: Int = 350
        val propsLength = eventVideoPlayed.b_4
        val keyLength = "Length"
        if (!propsLength.a.a(keyLength, "key") &&
            !propsLength.a.a(valueLength, "value")) {
            propsLength.a(propsLength.a.a(keyLength), valueLength)
        }
        analytics.a(eventVideoPlayed)
    }

}
