/*
 * Drives a two-page ViewPager2 for setup. The second page's content is picked at bind time from
 * the current permission and default-app state, so rebinding it after onReset shows the next step.
 * Each button either pages forward, asks the activity for permissions or the SMS role with onReset
 * as the follow-up, or calls onComplete.
 */
package com.melririx.message.view.setup

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.melririx.message.R
import com.melririx.message.utils.PreferenceHelper
import com.melririx.message.view.base.BaseActivity

/**
 * The onboarding pages: a welcome, then a page that asks for the permissions, then for the default
 * SMS app role, and finishes once both are granted. After each answer [onReset] rebuilds the pages.
 */
class OnboardingAdapter(
    private val activity: BaseActivity<*, *, *>,
    private val pager: ViewPager2,
    private val onReset: () -> Unit,
    private val onComplete: () -> Unit
) : RecyclerView.Adapter<OnboardingAdapter.Page>() {

    class Page(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.tv_text)!!
        val button: Button = view.findViewById(R.id.btn_action)!!
    }

    /**
     * There are always two pages: the welcome, and one page whose step changes as the app gains
     * access.
     */
    override fun getItemCount() = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Page(LayoutInflater.from(parent.context).inflate(R.layout.onboarding_page, parent, false))

    override fun onBindViewHolder(page: Page, position: Int) {
        // Step 0 is the welcome; on page 1 the first missing grant picks the step. Example:
        // permissions granted but not the default app gives step 2, so the page shows
        // onboarding_default with a set_default button.
        val step = when {
            position == 0 -> 0
            !PreferenceHelper.hasPermissions(activity) -> 1
            !PreferenceHelper.isDefaultSmsApp(activity) -> 2
            else -> 3
        }
        page.text.setText(TEXTS[step])
        page.button.setText(BUTTONS[step])
        page.button.setOnClickListener {
            when (step) {
                0 -> pager.currentItem = 1
                1 -> activity.askFor(PreferenceHelper.PERMISSIONS, null, onReset)
                2 -> activity.askFor(null, PreferenceHelper.defaultSmsAppIntent(activity), onReset)
                else -> onComplete()
            }
        }
    }

    companion object {
        /**
         * TEXTS and BUTTONS are indexed by step, so both must keep four entries in the same order.
         */
        private val TEXTS = intArrayOf(R.string.onboarding_welcome, R.string.onboarding_permissions, R.string.onboarding_default, R.string.onboarding_done)
        private val BUTTONS = intArrayOf(R.string.next, R.string.allow, R.string.set_default, R.string.finish)
    }
}
