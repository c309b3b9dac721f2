/*
 * Shows the start screen and moves on from it to either the threads screen or the setup screen.
 * The layout is bound to this fragment and to its own StartViewModel. MainViewModel is shared with
 * the host activity and supplies the first-run flag and the current user id. navigateToThreads and
 * navigateToSetup are the StartView callbacks; each navigates with the fragment's navigation
 * controller and drops any exception.
 */
package com.melririx.message.view.start

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.melririx.message.R
import com.melririx.message.databinding.StartFragmentBinding
import com.melririx.message.utils.navController
import com.melririx.message.view.MainViewModel
import com.melririx.message.view.base.BaseFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class StartFragment : BaseFragment<StartFragmentBinding, StartView, StartViewModel>(), StartView {

    override val vm: StartViewModel by viewModel()
    /**
     * Scoped to the activity, so the first-run flag and user id read here belong to the activity,
     * not to this fragment.
     */
    private val activityVm: MainViewModel by sharedViewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.start_fragment, container, false)
        binding.view = this
        binding.vm = vm
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When isFirstRun returns false, vm.onViewCreated is never called for this view.
        if(activityVm.isFirstRun()) {
            vm.onViewCreated()
        }
    }

    override fun navigateToThreads() {
        // Navigation failures are ignored; without a user id the same destination is tried again
        activityVm.getCurrentUserId()?.let {
            navController()?.let { controller ->
                try {
                    controller.navigate(R.id.action_startFragment_to_threadsFragment, null)
                } catch (e: Exception) {
                }
            }
        } ?: navController()?.let { controller ->
            try {
                controller.navigate(R.id.action_startFragment_to_threadsFragment, null)
            } catch (e: Exception) {
            }
        }
    }

    override fun navigateToSetup() {
        navController()?.let { controller ->
            try {
                controller.navigate(R.id.action_startFragment_to_setupFragment, null)
            } catch (e: Exception) {
            }
        }
    }

}
