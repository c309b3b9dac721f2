/*
 * Shows and edits one conversation thread's settings. It inflates a data-bound layout and links it
 * to this fragment and its view model. Only when the view model shared with the host activity
 * reports the info panel as shown does it go further. It sets each switch from preferences whose
 * keys are a preference name with the thread id appended, then attaches listeners that write
 * toggles back under the same keys. The color button opens a picker dialog seeded with the
 * thread's current color.
 */
package com.melririx.message.view.thread.threadInfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import b.o.a.f_2
import com.melririx.message.R
import com.melririx.message.databinding.ThreadInfoFragmentBinding
import com.melririx.message.view.base.BaseActivity
import com.melririx.message.view.base.BaseFragment
import com.melririx.message.view.thread.ThreadContainerViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class ThreadInfoFragment : BaseFragment<ThreadInfoFragmentBinding, ThreadInfoView, ThreadInfoViewModel>(), ThreadInfoView {

    /**
     * Koin scopes this view model to the fragment, while activityVm below is resolved from the
     * host activity so it is shared with the thread container.
     */
    override val vm: ThreadInfoViewModel by viewModel()

    private val activityVm: ThreadContainerViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The binding must be set before view and vm are assigned; attachToParent is false because
        // the fragment manager adds the returned root itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.thread_info_fragment, container, false)
        binding.view = this
        binding.vm = vm

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments

        // When the info panel is not shown, the switches keep their layout defaults and get no
        // listeners, so nothing is read or written.
        if(!activityVm.isInfoShown()) return

        // On API 21 and below the summary row is hidden, though its switch is still loaded and
        // wired below.
        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP)
                binding.clSummary.visibility = View.GONE

        // Stays 0 if there are no arguments; Bundle.getLong also yields 0 when "id" is missing, so
        // such a thread would use keys ending in "0".
        var id: Long = 0

        args?.let {it ->
            it.getString("title")?.let { binding.tvTitle.text = it }
        }

        args?.let { it ->
            id = it.getLong("id")
            // All checked states are set before any listener is attached, so loading stored values
            // does not write them back.
            binding.swCallbutton.isChecked = vm.settings().isCallButtonEnabled(id)
            val ledSettings = vm.settings()
            // Checked when both the thread's own LED flag (default true) and the global LED setting
            // are on, as notifications use them.
            binding.swNotificationled.isChecked = ledSettings.preferences().getBoolean(
                ledSettings.context.resources.getString(R.string.pref_notificatonled) + id, true) &&
                    ledSettings.isLedEnabled()
            binding.swShowsummary.isChecked = vm.settings().isShowSummary(id)
            // Vibration is on only if both the thread setting and the global setting allow it
            val vibrateSettings = vm.settings()
            var vibrate = vibrateSettings.preferences().getBoolean(
                vibrateSettings.context.resources.getString(R.string.pref_vibration) + id, true)
            // The global vibration flag is read only when the thread flag is true, so the switch
            // shows thread AND global, e.g. thread true and global false gives unchecked.
            if (vibrate) {
                vibrate = vibrateSettings.preferences.getBoolean(
                    vibrateSettings.context.resources.getString(R.string.pref_vibration), true)
            }
            binding.swVibrate.isChecked = vibrate
            binding.swWakeonnotification.isChecked = vm.settings().isWakeOnNotification(id)
            // Each listener writes only the thread-scoped key, so the global LED and vibration
            // flags combined above are never changed here.
            binding.swCallbutton.setOnCheckedChangeListener { _, b ->
                val settings = vm.settings()
                settings.preferences().putBoolean(settings.context.resources.getString(R.string.pref_callbutton) + id, b)
            }
            binding.swNotificationled.setOnCheckedChangeListener { _, b ->
                val settings = vm.settings()
                settings.preferences().putBoolean(settings.context.resources.getString(R.string.pref_notificatonled) + id, b)
            }
            binding.swShowsummary.setOnCheckedChangeListener { _, b ->
                val settings = vm.settings()
                settings.preferences().putBoolean(settings.context.resources.getString(R.string.pref_showsummary) + id, b)
            }
            binding.swVibrate.setOnCheckedChangeListener { _, b ->
                val settings = vm.settings()
                settings.preferences().putBoolean(settings.context.resources.getString(R.string.pref_vibration) + id, b)
            }
            binding.swWakeonnotification.setOnCheckedChangeListener { _, b ->
                val settings = vm.settings()
                settings.preferences().putBoolean(settings.context.resources.getString(R.string.pref_wakeonnotification) + id, b)
            }

            binding.btnColor.setOnClickListener {
                // The id is captured when the listener is created, so later clicks use this
                // thread's id.
                showColorPicker(this, id)
            }
        }

    }

    companion object {

        fun showColorPicker(fragment: ThreadInfoFragment, id: Long) {
            // Both this and fragmentManager below use !!, so calling this while the fragment is
            // detached throws.
            val context = fragment.context!!
            val args = Bundle()
            args.putIntArray("colors", context.resources.getIntArray(R.array.accent_colors))
            // The host activity must be a BaseActivity or this cast throws; the resulting color is
            // passed as both the current and the original selection.
            val selectedColor = fragment.vm.settings().selectedColor(fragment.activity as BaseActivity<*, *, *>, id)
            args.putInt("selected_color", selectedColor)
            args.putInt("origina_selected_color", selectedColor)
            args.putCharSequence("negative_button_text", fragment.resources.getString(R.string.cancel))
            args.putBoolean("should_dismiss_on_color_selected", true)
            val dialog = f_2()
            dialog.arguments = args
            dialog.l = ColorSelectionListener(fragment, id)
            // The dialog is shown under the tag "dialog" through the fragment's own fragment
            // manager.
            dialog.show(fragment.fragmentManager!!, "dialog")
        }
    }



}
