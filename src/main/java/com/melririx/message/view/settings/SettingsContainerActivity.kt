/*
 * Hosts the settings navigation graph inside a data-bound layout. onCreate inflates the layout and
 * hands the binding both the view model and the activity itself. It then forwards the caller's
 * settings_screen extra as a start argument when setting the nav graph.
 */
package com.melririx.message.view.settings

import android.os.Bundle

import androidx.core.os.bundleOf
import androidx.databinding.DataBindingUtil
import androidx.navigation.fragment.NavHostFragment

import com.melririx.message.R
import com.melririx.message.databinding.SettingsBinding
import com.melririx.message.view.base.BaseActivity

import org.koin.androidx.viewmodel.ext.android.viewModel

class SettingsContainerActivity : BaseActivity<SettingsBinding, SettingsView, SettingsContainerViewModel>(),
    SettingsView {

    override val vm: SettingsContainerViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewDataBinding = DataBindingUtil.setContentView<SettingsBinding>(
            this,
            R.layout.activity_settingscontainer
        )
        this.binding = viewDataBinding
        this.binding.setVm(this.vm)
        this.binding.setView(this)

        val bundle = bundleOf(
            *arrayOf<Pair<String, Any?>>()
        )
        // A missing extra becomes 0L, so the graph always receives a settings_screen value.
        bundle.putLong(
            "settings_screen", intent.getLongExtra(
                "settings_screen", 0L
            )
        )

        // The cast throws unless nav_host_fragment in the inflated layout is a NavHostFragment.
        val navHostFragment = supportFragmentManager.findFragmentById(
            R.id.nav_host_fragment
        ) as NavHostFragment
        navHostFragment.navController.setGraph(R.navigation.nav_settings, bundle)
    }
}
