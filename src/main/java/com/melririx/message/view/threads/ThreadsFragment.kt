/*
 * Shows the list of message threads and switches its toolbar between the normal title, a search
 * field and a selection state, with routes to a new thread, blocked threads and settings. When the
 * view is created it waits until the shared activity view model is ready, then either runs the
 * sync helper with a SyncCallback or, if a sync has already completed, calls continueWithSync
 * directly. continueWithSync opens any thread the activity left selected, loads the threads
 * through the view model, and sets up the FAB scroll behaviour and the banner. setupList installs
 * the ThreadsAdapter, which most other methods reach by casting rvThreads.adapter, so it must have
 * run before search, observation or event handling touch the list.
 */
package com.melririx.message.view.threads

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melririx.message.data.ThreadItem
import com.melririx.message.model.LocalMessage
import com.melririx.message.data.ThreadMessageEvent
import com.melririx.message.databinding.ThreadsFragmentBinding
import com.melririx.message.utils.SyncHelper
import com.melririx.message.utils.navController
import com.melririx.message.utils.showBanner
import com.melririx.message.view.MainViewModel
import com.melririx.message.view.base.BaseFragment
import com.melririx.message.view.threads.DeliveryCallback
import com.melririx.message.view.threads.LoadThreadsCallback
import com.melririx.message.view.threads.ObserveCallback
import com.melririx.message.view.threads.OnItemClick
import com.melririx.message.view.threads.OnItemLongClick
import com.melririx.message.view.threads.OnItemSelect
import com.melririx.message.view.threads.PostScrollRunnable
import com.melririx.message.view.threads.SearchWatcher
import com.melririx.message.view.threads.SentCallback
import com.melririx.message.view.threads.StatusCallback
import com.melririx.message.view.threads.SyncCallback
import com.melririx.message.view.threads.ThreadCallback
import com.melririx.message.view.threads.ThreadsAdapter
import com.melririx.message.view.threads.ThreadsView
import com.melririx.message.view.threads.ThreadsViewModel
import com.mopub.mobileads.MoPubView
import com.melririx.message.R
import com.melririx.message.data.MessageDeliveryEvent
import com.melririx.message.data.MessageSentEvent
import com.melririx.message.view.MainActivity
import com.melririx.message.view.settings.SettingsContainerActivity
import com.melririx.message.view.thread.ThreadContainerActivity
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class ThreadsFragment : BaseFragment<ThreadsFragmentBinding, ThreadsView, ThreadsViewModel>(),
    ThreadsView {
    override val vm: ThreadsViewModel by viewModel()
        /**
         * Shared with the host activity, so the ready flag and the pending selected thread id that
         * the activity sets are visible here.
         */
        private val activityVm by sharedViewModel<MainViewModel>()
    /**
     * The title shown before search opened. showSearch stores it and hideSearch puts it back; it
     * stays empty until search is first shown.
     */
    private var savedTitle: String = ""
    /**
     * Does nothing when there is no nav controller. A navigation exception is caught, so a failed
     * navigate leaves the list on screen.
     */
    override fun openNewThread() {
        navController()?.let {
            try {
                it.navigate(R.id.action_new_thread, null)
            } catch (e: Exception) {

            }
        }
    }

    fun openBlockedThreads() {
        navController()?.let {
            try {
                it.navigate(R.id.action_threadsFragment_to_blockedThreadsFragment, null)
            } catch (e: Exception) {

            }
        }
    }

    fun openSettings() {
        // 909 is the request code that onActivityResult matches to recognise a return from
        // settings.
        startActivityForResult(Intent(context, SettingsContainerActivity::class.java), 909)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 909) {
            // The flag is cleared before restarting, so a later return from settings does not
            // rebuild again. Starting a fresh MainActivity and finishing this one rebuilds the
            // whole UI.
            if (vm.preferences.getBoolean("KEY_SHOULD_RECREATE", false)) {
                vm.preferences.putBoolean("KEY_SHOULD_RECREATE", false)
                startActivity(Intent(context, MainActivity::class.java))
                activity?.finish()
            }
        }
    }

    /**
     * Needs the adapter from setupList, because the hard cast throws if rvThreads has no
     * ThreadsAdapter. Passing a null filter brings back the full list after the search text is
     * cleared.
     */
    override fun hideSearch() {
        hideKeyboard()
        binding.etSearch.setText("")
        (binding.rvThreads.adapter as ThreadsAdapter).filter(null)
        binding.etSearch.visibility = View.GONE
        binding.ivClose.visibility = View.GONE
        binding.ivSearch.visibility = View.VISIBLE
        binding.tvTitle.text = savedTitle
    }

    /**
     * Hands the adapter's current items and its view model to the sync helper, with a callback
     * that wraps the same adapter so that updates reach the rows on screen.
     */
    override fun observeThreads() {
        (binding.rvThreads.adapter as ThreadsAdapter).let {
            it.viewModel.syncHelper.observe(it.currentItems, it.viewModel, ObserveCallback(it))
        }
    }

    override fun showSearch() {
        binding.etSearch.visibility = View.VISIBLE
        binding.ivClose.visibility = View.VISIBLE
        binding.ivSearch.visibility = View.GONE
        // The title is saved before it is blanked, because hideSearch can only restore what was
        // stored here.
        savedTitle = binding.tvTitle.text.toString()
        binding.tvTitle.text = ""
        showKeyboard(binding.etSearch)
    }

    /**
     * Same pattern as observeThreads, but it watches thread status through StatusCallback.
     */
    override fun observeStatus() {
        (binding.rvThreads.adapter as ThreadsAdapter).let {
            it.viewModel.syncHelper.watchThreads(it.currentItems, it.viewModel, StatusCallback(it))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.threads_fragment, container, false)
        // Lets expressions in the layout call this fragment and the view model.
        binding.view = this
        binding.viewModel = vm
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the activity is not ready yet, the sync-complete flag is reset so the next creation
        // syncs again, and nothing else is set up.
        if (!activityVm.isReady) {
            vm.preferences.putBoolean("messages_sync_complete", false)
            return
        }
        if (vm.preferences.getBoolean("messages_sync_complete", false)) {
            continueWithSync()
        } else {

            // With no context, neither the sync nor continueWithSync runs.
            context?.let {
                vm.syncHelper.sync(vm, it, SyncCallback(this@ThreadsFragment))
            }
        }

    }

    /**
     * Runs in vm.launch. If the activity left a thread selected, it is marked read, then opened in
     * ThreadContainerActivity under "thread_id". selectedThreadId is cleared so a later call does
     * not open it again. The list setup, scroll listener and banner run in a separate
     * launchInScope block, whether or not a thread was pending.
     */
    fun continueWithSync() {
        vm.launch {
            activityVm.selectedThreadId?.let { threadId ->
                vm.syncHelper.messageDao.markRead(threadId)
                vm.launchInScope {
                    activity?.let {
                        val intent = Intent(it, ThreadContainerActivity::class.java)
                        intent.putExtra("thread_id", threadId)
                        activityVm.selectedThreadId = null
                        startActivity(intent)
                    }
                }
            }
            vm.launchInScope {
                loadThreads()
                // Each call adds another listener, so calling continueWithSync twice makes the FAB
                // toggle twice per scroll.
                binding.rvThreads.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        // A positive dy hides the FAB and a negative dy shows it. A dy of 0, as in
                        // a layout pass, leaves the FAB as it is.
                        if (dy > 0) {
                            binding.fab.hide()
                        } else if (dy < 0) {
                            binding.fab.show()
                        }
                    }
                })
                context?.resources?.let {
                    // The trailing lambda is the fallback that showBanner may call. It fills the
                    // same adContainer with another banner.
                    showBanner(binding.adContainer, this@ThreadsFragment, it.getString(R.string.facebook_unitid_banner_threads)) {
                        // Callback that puts a MoPub banner into the same container
                        context?.resources?.let {
                            val container = binding.adContainer
                            val unitId = it.getString(R.string.mopub_unitid_banner_conversation)
                            moPubView = null
                            try {
                                container.context?.let { adContext ->
                                    val banner = MoPubView(adContext)
                                    banner.setAdUnitId(unitId)
                                    banner.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50)
                                    banner.loadAd()
                                    // The old contents of the container are removed before the new
                                    // banner is added, so only one banner is shown at a time.
                                    container.removeAllViews()
                                    container.addView(banner)
                                    moPubView?.destroy()
                                    moPubView = banner
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each type check is independent, so an event matching several types would be handled by every
     * branch it matches.
     */
    override fun onEvent(event: Any) {
        super.onEvent(event)
        if (event is ThreadMessageEvent) {
            (binding.rvThreads.adapter as? ThreadsAdapter)?.let {
                val thread = event.message
                // Finds the rows for the event's thread. If there are none, the thread is not
                // listed yet and is loaded through the injected helper. Otherwise every matching
                // row has its unread count reset to 0 and is redrawn at its current index.
                val item = it.items.filter { (it as ThreadItem).threadId == thread.threadId }
                if (item.isEmpty()) {
                    val syncHelper: SyncHelper by inject()
                    syncHelper.load(thread.threadId, it.viewModel, ThreadCallback(it))
                } else {
                    item.forEach { obj ->
                        (obj as ThreadItem).unreadCount = 0
                        it.refreshItem(it.items.indexOf(obj))
                    }
                }
            }
        }
        // A local message updates its row, and the list jumps to the top, where the newest
        // activity is expected.
        if (event is LocalMessage) {
            (binding.rvThreads.adapter as? ThreadsAdapter)?.updateMessage(event)
            binding.rvThreads.scrollToPosition(0)
        }
        if (event is MessageSentEvent) {
            (binding.rvThreads.adapter as? ThreadsAdapter)?.let {
                // Starts watching the sent message by id. Its SentCallback updates the adapter
                // once the helper reports back.
                it.viewModel.syncHelper.watch(event.messageId, it.viewModel, SentCallback(it))
            }
            binding.rvThreads.scrollToPosition(0)
        }
        // A delivery event only starts a watch through DeliveryCallback and does not scroll the
        // list.
        if (event is MessageDeliveryEvent) {
            (binding.rvThreads.adapter as? ThreadsAdapter)?.let {
                it.viewModel.syncHelper.watch(event.messageId, it.viewModel, DeliveryCallback(it))
            }
        }
    }

    /**
     * The adapter and all three click handlers share the same list instance, so the positions they
     * report refer to one list. If context is null, no adapter is set, yet the search watcher is
     * still added. Each call adds another watcher.
     */
    fun setupList(list: List<Any>) {
        context?.let { safeContext ->
            binding.rvThreads.layoutManager = LinearLayoutManager(context)
            binding.rvThreads.adapter = ThreadsAdapter(safeContext, list, vm,
                OnItemClick(this@ThreadsFragment, list),
                OnItemLongClick(this@ThreadsFragment, list),
                OnItemSelect(this@ThreadsFragment, list)
            )
            // The scroll runnable is posted only on API 21 and above, after the RecyclerView has
            // been laid out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                binding.rvThreads.post(PostScrollRunnable(this@ThreadsFragment, list))
            }
        }
        binding.etSearch.addTextChangedListener(SearchWatcher(this@ThreadsFragment))
    }

    private fun loadThreads() {
        // The results come back through LoadThreadsCallback, which holds a reference to this
        // fragment.
        vm.load(LoadThreadsCallback(this@ThreadsFragment))
    }

    override fun showOverflowMenu(v: View) {
        val popup = androidx.appcompat.widget.PopupMenu(v.context, v)
        val inflater: MenuInflater = popup.menuInflater
        inflater.inflate(R.menu.menu_threads, popup.menu)
        popup.show()
        // The listener is set after show, before any item can be clicked. It returns false, so the
        // click is reported as not consumed.
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.blockedThreads -> openBlockedThreads()
                R.id.settings -> openSettings()
            }
            false
        }
    }

    /**
     * Does nothing without a context. An open search is closed first, so its field and the
     * selection title do not show together. With 3 rows selected, the title reads the selected
     * string followed by ": 3", and delete and mark-as-read replace search and overflow.
     */
    override fun setSelectionMode(selectionMode: Boolean, selectedSize: Int) {
        context?.resources?.let {
            if (binding.etSearch.visibility == View.VISIBLE) {
                hideSearch()
            }
            if (selectionMode) {
                binding.tvTitle.text = "${it.getString(R.string.selected)}: $selectedSize"
                binding.ivSearch.visibility = View.GONE
                binding.ivMore.visibility = View.GONE
                binding.ivDelete.visibility = View.VISIBLE
                binding.ivMarkasread.visibility = View.VISIBLE
            } else {
                binding.tvTitle.text = it.getString(R.string.app_name)
                binding.ivDelete.visibility = View.GONE
                binding.ivMarkasread.visibility = View.GONE
                binding.ivSearch.visibility = View.VISIBLE
                binding.ivMore.visibility = View.VISIBLE
            }
        }
    }
}
