/*
 * Shows the onboarding pages in a view pager bound through data binding to the fragment's own view
 * model. The adapter gets two callbacks: the first re-attaches the adapter and jumps to the second
 * page, and the second asks the view model to complete setup. The hosting activity then closes
 * setup in onSetupComplete.
 */
package com.melririx.message.view.setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.melririx.message.R
import com.melririx.message.databinding.SetupFragmentBinding
import com.melririx.message.view.MainViewModel
import com.melririx.message.view.base.BaseActivity
import com.melririx.message.view.base.BaseFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class SetupFragment : BaseFragment<SetupFragmentBinding, SetupView, SetupViewModel>(),
    SetupView {
    override val vm: SetupViewModel by viewModel()
    private val activityVm: MainViewModel by sharedViewModel()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned root.
        binding = DataBindingUtil.inflate(inflater, R.layout.setup_fragment, container, false)
        binding.apply {
            // Setting the lifecycle owner lets LiveData-backed binding expressions update.
            lifecycleOwner = this@SetupFragment
            vm = this@SetupFragment.vm
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is declared before it is built so that the first callback can refer to it.
        // It is assigned by the time that callback runs.
        var adapter: OnboardingAdapter? = null

        // With no activity, no adapter is set and the pager stays empty.
        activity?.let {
            adapter = OnboardingAdapter(
                it as BaseActivity<*, *, *>, binding.vpOnboarding,
                {
                    // Re-attach the adapter so its pages are rebuilt, then show the second page
                    binding.vpOnboarding.adapter = null
                    binding.vpOnboarding.adapter = adapter
                    binding.vpOnboarding.currentItem = 1
                }, { vm.completeSetup() }
            )
            binding.vpOnboarding.adapter = adapter
        }
    }

    /**
     * The safe cast means nothing happens if the host is not a BaseActivity.
     */
    override fun onSetupComplete() {
        (activity as? BaseActivity<*, *, *>)?.closeSetup()
    }
}
