/*
 * Drives the screen for one message thread: it inflates the layout bound to itself and
 * ThreadDetailViewModel, wires the input bar, and implements ThreadDetailView so the view model
 * can read input and pending media and push list setup, title, send progress and navigation back
 * into the views. Pending media lives in the activity-shared ThreadContainerViewModel, and
 * getMediaBitmaps consumes it. Bus events arriving through onEvent add incoming messages at
 * position 0 of the ThreadAdapter, or pass sent and delivered ids to the adapter's sender; each
 * event then queues a follow-up action on vm.sendQueue after 500 ms. The proximity listener
 * follows onResume and onPause once onViewCreated has looked up the sensor.
 */
package com.melririx.message.view.thread.threadDetail

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.mopub.mobileads.MoPubView
import com.melririx.message.R
import com.melririx.message.data.MessageDeliveryEvent
import com.melririx.message.data.MessageSentEvent
import com.melririx.message.databinding.ThreadDetailFragmentBinding
import com.melririx.message.model.LocalMessage
import com.melririx.message.model.MediaProcessEvent
import com.melririx.message.model.ThreadModel
import com.melririx.message.model.MessageAction
import com.melririx.message.utils.MessageEventBus
import com.melririx.message.utils.NameImages
import com.melririx.message.utils.PreferenceHelper
import com.melririx.message.utils.createThumbnail
import com.melririx.message.utils.navController
import com.melririx.message.utils.showBanner
import com.melririx.message.utils.ownerKey
import com.melririx.message.view.base.BaseFragment
import com.melririx.message.view.thread.ThreadContainerViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class ThreadDetailFragment : BaseFragment<ThreadDetailFragmentBinding, ThreadDetailView, ThreadDetailViewModel>(),
        ThreadDetailView {

    /**
     * vm is scoped to this fragment, while activityVm is shared with the hosting activity, so
     * pendingMedia set elsewhere in that activity is visible here.
     */
    override val vm: ThreadDetailViewModel by viewModel()

    val activityVm: ThreadContainerViewModel by sharedViewModel()

    /**
     * Both stay null unless the proximity preference was on in onViewCreated, and then the safe
     * calls in onResume and onPause do nothing.
     */
    private var sensorManager: SensorManager? = null
    private var proximitySensor: Sensor? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.thread_detail_fragment, container, false)
        // Layout expressions can call back into this fragment and read the view model through
        // these two variables.
        binding.view = this
        binding.viewModel = vm
        return binding.root
    }

    override fun onPause() {
        super.onPause()

        sensorManager?.unregisterListener(sensorListener)
    }

    override fun onResume() {
        super.onResume()
        sensorManager?.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the shared container is not ready, the view is left unwired: no scroll handling,
        // banner, sensor or input listeners.
        if(!activityVm.isReady)
            return

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Posting defers the check until after the first layout pass. canScrollVertically(-1)
            // is false only when the list cannot move further up, and then the title drops its
            // shadow.
            binding.rvMessages.post {
                if(!binding.rvMessages.canScrollVertically(-1)) {
                    binding.tvTitle.elevation = 0f
                } else {
                    binding.tvTitle.elevation = 10f
                }

                binding.rvMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        // The shadow is removed only when scrolling stops at the top edge; any
                        // dragging or settling state raises it to 10 again.
                        if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if(!recyclerView.canScrollVertically(-1)) {
                                binding.tvTitle.elevation = 0f
                            }
                        } else {
                            binding.tvTitle.elevation = 10f
                        }
                    }
                })
            }
        }

        val settings = vm.settingsManager
        // The proximity listener is registered only when the preference is on: in onResume, and
        // released in onPause.
        if(settings.preferences.getBoolean(settings.context.resources.getString(R.string.pref_proximity), false)) {
            context?.let { context ->
                sensorManager = ContextCompat.getSystemService(context, SensorManager::class.java)
                proximitySensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
            }
        }

        // The lambda puts a MoPub banner into the ad container
        showBanner(binding.adContainer, this, resources.getString(R.string.facebook_unitid_banner_threads)) {
            context?.resources?.let { safeResources ->
                val container = binding.adContainer
                val fragment = this
                val unitId = safeResources.getString(R.string.mopub_unitid_banner_conversation)
                fragment.moPubView = null
                try {
                    container.context?.let { adContext ->
                        val moPubView = MoPubView(adContext)
                        moPubView.setAdUnitId(unitId)
                        moPubView.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50)
                        moPubView.loadAd()
                        container.removeAllViews()
                        container.addView(moPubView)
                        fragment.moPubView?.destroy()
                        fragment.moPubView = moPubView
                    }
                } catch(e: Exception) {

                }
            }
        }

        // These listeners are set only after the readiness check above, so an unready view ignores
        // add and send taps.
        binding.inputLayout.findViewById<ImageView>(R.id.iv_add).setOnClickListener(this::onAddClicked)
        binding.inputLayout.findViewById<ImageView>(R.id.iv_send).setOnClickListener(this::onSendClicked)

        // This restores the preview of media that was chosen before this view was created.
        if(activityVm.pendingMedia != null) {
            val ivMedia = binding.inputLayout.findViewById<ImageView>(R.id.iv_media)
            Glide.with(ivMedia).load(activityVm.pendingMedia?.path).apply(RequestOptions.centerInsideTransform()).into(ivMedia)
        }

        // Returning true consumes every touch, so nothing under the full-screen image reacts while
        // it is visible, and lifting the finger closes it.
        binding.ivMediaFull.setOnTouchListener { _, event ->
            if(event.action == MotionEvent.ACTION_UP) {
                hideFullMedia()
            }
            true
        }
        
        // When sendMode is 0, the progress ring is hidden. Any other value shows the ring and
        // enables the cancel button used during the timed send that startSendProgress runs.
        if(vm.settingsManager.sendMode == 0) {
            binding.inputLayout.findViewById<ProgressBar>(R.id.circularProgressbar).visibility = View.GONE
        } else {
            binding.inputLayout.findViewById<ProgressBar>(R.id.circularProgressbar).visibility = View.VISIBLE
            binding.inputLayout.findViewById<ImageView>(R.id.iv_send_cancel).setOnClickListener(this::onCancelClicked)
        }

        if(vm.settingsManager.sendOnEnter) {
            // sendOnEnter is checked again inside the listener, so switching the setting off later
            // stops Enter from sending even though the listener stays attached.
            binding.inputLayout.findViewById<EditText>(R.id.et_textbox).setOnKeyListener { _, keyCode, event ->
                if(event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER && vm.settingsManager.sendOnEnter) {
                    vm.sendMessage()
                }

                // Enter is consumed, so it sends without typing a newline.
                keyCode == KeyEvent.KEYCODE_ENTER
            }
        }
    }

    override fun setupMessageList(adapter: ThreadAdapter) {
        val layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
            // reverseLayout shows position 0, the newest message, at the bottom next to the input.
            reverseLayout = true
        }

        binding.rvMessages.layoutManager = layoutManager
        binding.rvMessages.adapter = adapter

        // When the root's bottom edge moves, for example because the window was resized, the list
        // jumps back to position 0 so the newest message stays in view.
        binding.root.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if(bottom != oldBottom) {
                binding.rvMessages.smoothScrollToPosition(0)
            }
        }
    }

    /**
     * With reverseLayout on, position 0 is the newest message at the bottom, so this scrolls to
     * the newest message rather than the visual top.
     */
    override fun scrollToTop() {
        binding.rvMessages.smoothScrollToPosition(0)
    }

    /**
     * The ring fills from 0 to 100 over length seconds; for example, a length of 5 gives a
     * duration of 5000 ms. The cancel button is visible during that time.
     */
    override fun startSendProgress(length: Int) {
        val progressBar = binding.inputLayout.findViewById<ProgressBar>(R.id.circularProgressbar)
        val animation = SendProgressAnimation(progressBar, 0f, 100f).apply {
            duration = length * 1000L
        }

        binding.inputLayout.findViewById<ImageView>(R.id.iv_send_cancel).visibility = View.VISIBLE
        progressBar.startAnimation(animation)
    }

    /**
     * These are the same view steps as resetSendState, but the view model's pending send is left
     * untouched.
     */
    override fun resetSendProgress() {
        binding.inputLayout.findViewById<ImageView>(R.id.iv_send_cancel).visibility = View.GONE
        binding.inputLayout.findViewById<ProgressBar>(R.id.circularProgressbar).clearAnimation()
        binding.inputLayout.findViewById<ProgressBar>(R.id.circularProgressbar).progress = 0
    }

    /**
     * The method returns a one-element array, or null when no media is pending or no thumbnail was
     * produced. Pending media is cleared whenever a context exists, even if the thumbnail is null,
     * so each call uses up the attachment.
     */
    override fun getMediaBitmaps(): Array<Bitmap>? {
        var bitmap: Bitmap? = null
        if(activityVm.pendingMedia?.path != null) {
            vm.settingsManager.run {
                val max: Int
                // Maps to 300K, 600K, 1M, and 1M size limits, respectively
                val defaultId = 4 // Default to 1M limit
                // The preference value selects the max passed to createThumbnail. For example, "2"
                // gives 600 * 1024 = 614400. An unset preference reads "4", and that value, like
                // "3" and any other, gives 1048576.
                when (preferences.getString(context.resources.getString(R.string.pref_mmssize), defaultId.toString()) ?: defaultId) {
                    "1" -> max = 300 * 1024
                    "2" -> max = 600 * 1024
                    "3" -> max = 1024 * 1024
                    else -> max = 1024 * 1024
                }
                // The !! relies on the null check above; run executes synchronously, so the field
                // is read again on the same thread.
                bitmap = createThumbnail(activityVm.pendingMedia!!.path, max)
            }
        }

        val result = bitmap?.let { arrayOf(it) }

        if(context != null) {
            activityVm.pendingMedia = null
            binding.inputLayout.findViewById<ImageView>(R.id.iv_media).setImageDrawable(null)
        }

        return result
    }

    override fun takeInputText(): String {
        // The text is read and the box is cleared together, so each send takes the typed text
        // once.
        val input = binding.inputLayout.findViewById<EditText>(R.id.et_textbox).text.toString()
        binding.inputLayout.findViewById<EditText>(R.id.et_textbox).setText("")

        return input
    }

    override fun bindThread(thread: ThreadModel, nameImage: NameImages.Entry) {
        // A non-blank contact name overwrites the model's title in place. Otherwise the thread
        // keeps its existing title.
        if(!nameImage.name.isBlank()) {
            thread.title = nameImage.name
        }

        binding.tvTitle.text = thread.title
    }

    private fun onAddClicked(v: View) {
        // Any exception from navigate is swallowed, so a tap when the picker cannot be reached
        // does nothing.
        navController()?.let { navController ->
            try {
                navController.navigate(R.id.action_threadDetailFragment_to_mediaPickerFragment, null)
            } catch(e: Exception) {

            }
        }
    }

    private fun onSendClicked(v: View) {
        vm.sendMessage()
    }

    private fun onCancelClicked(v: View) {
        resetSendState(this)
    }

    override fun isInputEmpty(): Boolean {
        val text = binding.inputLayout.findViewById<EditText>(R.id.et_textbox).text
        // The input counts as empty only when both the text box and the pending media are empty;
        // either one alone is enough to send.
        return (text == null || text.isEmpty()) && activityVm.pendingMedia == null
    }

    override fun setCallButtonVisible(visible: Boolean) {
        binding.ivCall.visibility = if(visible) View.VISIBLE else View.GONE
    }

    override fun callNumber(msisdn: String) {
        // ACTION_CALL places the call directly instead of opening the dialer, and it requires the
        // CALL_PHONE permission.
        val intent = Intent(Intent.ACTION_CALL)
        intent.data = Uri.parse("tel:$msisdn")
        startActivity(intent)
    }

    override fun getBubbleTint(): Int {
        // The colour is stored per thread under the accent preference key with the thread id
        // appended; for a key K and thread 42, that is "K42".
        val id = context?.resources?.getString(R.string.pref_accentColor) + vm.currentThread.id
        val color = vm.prefStore[id, 0]
        val themeColor = PreferenceHelper.getThemedColor(R.attr.bubbleTint_sent, context)

        // A stored 0 counts as unset and falls back to the theme's bubbleTint_sent attribute.
        return if(color == 0) themeColor else color
    }

    override fun showFullMedia(uri: Uri) {
        // The overlay stays up until the touch listener set in onViewCreated calls hideFullMedia.
        binding.ivMediaFull.visibility = View.VISIBLE
        Glide.with(binding.ivMediaFull).load(uri).fitCenter().into(binding.ivMediaFull)
    }

    fun hideFullMedia() {
        binding.ivMediaFull.setImageDrawable(null)
        binding.ivMediaFull.visibility = View.GONE
    }

    override fun onEvent(event: Any) {
        super.onEvent(event)

        // Only messages for the thread shown in the adapter are inserted, but the delayed enqueue
        // below runs for every LocalMessage, whatever its thread.
        if(event is LocalMessage) {
            val adapter = binding.rvMessages.adapter as? ThreadAdapter
            if(adapter != null) {
                if (event.threadId == adapter.thread.id) {
                    // A message still waiting for its content starts downloading through the
                    // adapter's sender before it is shown.
                    if (event.isPendingDownload()) {
                        event.download(adapter.context!!, adapter.sender)
                    }

                    // Inserting at 0 places the message at the bottom under reverseLayout, and the
                    // scroll helper decides whether to follow it.
                    adapter.items.add(0, event)
                    adapter.notifyItemInserted(0)
                    adapter.scrollHelper.onNewItem()
                }
            }

            // After 500 ms, a job is queued under the thread's owner key, and that job posts a
            // MediaProcessEvent wrapping this message back onto the bus.
            Handler().postDelayed({
                vm.sendQueue.enqueue(vm.currentThread.ownerKey(), vm) {
                    MessageEventBus.post(MediaProcessEvent(event))
                }
            }, 500)
        }

        if(event is MessageSentEvent) {
            val adapter = binding.rvMessages.adapter as? ThreadAdapter
            if(adapter != null) {
                // The adapter's sender tracks the sent message id, and the callback updates the
                // adapter when the tracked message changes.
                adapter.sender.track(event.messageId, adapter.scrollHelper, MessageSentCallback(adapter))
            }

            Handler().postDelayed({
                // The SENT action is queued under the same owner key after 500 ms, whether or not
                // an adapter was attached.
                vm.sendQueue.enqueue(vm.currentThread.ownerKey(), vm, MessageAction.SENT)
            }, 500)
        }

        if(event is MessageDeliveryEvent) {
            val adapter = binding.rvMessages.adapter as? ThreadAdapter
            if(adapter != null) {
                // Delivery events follow the same path as sent events, but with a delivery
                // callback and the DELIVERED action.
                adapter.sender.track(event.messageId, adapter.scrollHelper, MessageDeliveryCallback(adapter))
            }

            Handler().postDelayed({
                vm.sendQueue.enqueue(vm.currentThread.ownerKey(), vm, MessageAction.DELIVERED)
            }, 500)
        }
    }

    override fun openThreadInfo(thread: ThreadModel) {
        // The thread info destination receives the thread's title, id and address under the keys
        // "title", "id" and "address".
        val args = bundleOf("title" to thread.title,
                "id" to thread.id,
                "address" to thread.address)

        // The floating-layout action is only tried when looking up the nav controller fails
        val navController = try {
            // A null controller ends the method without navigating. Only an exception from the
            // lookup leads to the floating-layout action.
            navController() ?: return
        } catch(e: Exception) {
            try {
                navController()?.navigate(R.id.float_action_threadDetailFragment_to_threadInfoFragment, args)
            } catch(e: Exception) {
            }
            return
        }
        try {
            navController.navigate(R.id.action_threadDetailFragment_to_threadInfoFragment, args)
        } catch(e: Exception) {
        }
    }

    private val sensorListener = object : SensorEventListener {
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }

        // distance is in cm
        private val threshold = 2

        override fun onSensorChanged(event: SensorEvent?) {
            if(event?.sensor?.type == Sensor.TYPE_PROXIMITY && event.values[0] >= -threshold && event.values[0] <= threshold) {
                // The call button is handed to the view model when an object comes near the
                // sensor.
                vm.onProximityNear(binding.ivCall)
            }
        }
    }

    companion object {
        /**
         * Takes the fragment explicitly because companion members have no instance. It clears the
         * view model's pending send first, then resets the cancel button and the progress ring,
         * like resetSendProgress.
         */
        fun resetSendState(fragment: ThreadDetailFragment) {
            fragment.vm.clearPendingSend()
            fragment.binding.inputLayout.findViewById<ImageView>(R.id.iv_send_cancel).visibility = View.GONE
            fragment.binding.inputLayout.findViewById<ProgressBar>(R.id.circularProgressbar).clearAnimation()
            fragment.binding.inputLayout.findViewById<ProgressBar>(R.id.circularProgressbar).progress = 0
        }
    }
}
