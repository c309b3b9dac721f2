/*
 * Lists blocked conversation threads in a RecyclerView and lets the user search, select, delete or
 * mark them as read. The data flows from vm.loadThreads into setupThreadList, which builds a new
 * BlockedThreadsAdapter. The adapter and its click, long-click and check listeners all share one
 * threads list. Incoming ThreadEvents update matching rows in place or load missing threads
 * through SyncHelper. Selection and search mode share the toolbar, so setSelectionMode closes
 * search first. savedTitle carries the title across a search session.
 */
package com.melririx.message.view.blockedThreads

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import com.mopub.mobileads.MoPubView
import com.melririx.message.R
import com.melririx.message.databinding.BlockedThreadsBinding
import com.melririx.message.model.BlockedThread
import com.melririx.message.model.ThreadEvent
import com.melririx.message.utils.SyncHelper
import com.melririx.message.utils.showBanner
import com.melririx.message.view.MainViewModel
import com.melririx.message.view.base.BaseFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.context.KoinContextHandler

class BlockedThreadsFragment : BaseFragment<BlockedThreadsBinding, BlockedThreadsView, BlockedThreadsViewModel>(), BlockedThreadsView {

    override val vm: BlockedThreadsViewModel by viewModel()

    /**
     * sharedViewModel resolves the instance scoped to the host activity, which is the same object
     * MainActivity binds.
     */
    private val activityVm: MainViewModel by sharedViewModel()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Binding must be assigned here because onViewCreated, and every handler after it, reads
        // views through it.
        binding = DataBindingUtil.inflate(inflater, R.layout.blocked_threads_fragment, container, false)
        binding.setView(this)
        binding.setVm(vm)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeThreads()
        showBanner(binding.adContainer, this, resources.getString(R.string.facebook_unitid_banner_threads)){
            // Fallback: show a MoPub banner in the same container
            context?.resources?.let { safeResources ->
                val adContainer = binding.adContainer
                val unitId = safeResources.getString(R.string.mopub_unitid_banner_conversation)
                moPubView = null
                try {
                    adContainer.context?.let { adContext ->
                        val adView = MoPubView(adContext)
                        adView.setAdUnitId(unitId)
                        adView.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50)
                        adView.loadAd()
                        // The container is cleared before the add, so it ends up holding only the
                        // new MoPub banner.
                        adContainer.removeAllViews()
                        adContainer.addView(adView)
                        moPubView?.destroy()
                        moPubView = adView
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun observeThreads(){
        // Each load rebuilds the adapter from scratch. onActivityResult calls this again, so the
        // whole list is replaced after returning from another screen.
        vm.loadThreads {
            setupThreadList(it)
        }
    }

    private fun setupThreadList(threads: List<BlockedThread>){
        context?.let { safeContext ->
            binding.rvThreads.layoutManager = LinearLayoutManager(context)
            // The same threads list goes to the adapter and to all three listeners, so positions
            // they report index into the same data.
            binding.rvThreads.adapter = BlockedThreadsAdapter(
                safeContext,
                threads,
                vm,
                ThreadClickListener(this, threads),
                ThreadLongClickListener(this, threads),
                ThreadCheckListener(this, threads)
            )

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Posting defers LayoutRunnable until after the RecyclerView's next layout pass.
                // It runs only on API 21 and above.
                binding.rvThreads.post(LayoutRunnable(this, threads))
            }
        }
        // This sits outside the context check, so the watcher is attached even when the fragment
        // has no context.
        binding.etSearch.addTextChangedListener(SearchWatcher(this))
    }

    override fun onEvent(event: Any) {
        super.onEvent(event)
        when(event){
            is ThreadEvent -> {
                // This requires setupThreadList to have run already. If no adapter is set, the
                // cast throws.
                val adapter = binding.rvThreads.adapter as BlockedThreadsAdapter

                // Rows are matched by thread id. For example, an event with id 5 that matches one
                // row at position 3 replaces that row's title and body, raises its unreadCount by
                // 1, and refreshes position 3.
                val items = adapter.items.filter { (it as BlockedThread).id == event.id }

                if(items.isEmpty()){
                    // Thread is not listed yet: load it
                    val syncHelper: SyncHelper by KoinContextHandler.get().inject()
                    syncHelper.load(event.id, adapter.vm, ThreadLoadedCallback(adapter))
                }else {
                    items.forEach{ item ->
                        (item as BlockedThread).apply {
                            title = event.title
                            body = event.body
                            unreadCount++
                        }
                        // Only the changed row is redrawn, not the whole list.
                        adapter.notifyItemChanged(adapter.items.indexOf(item))
                    }
                }


            }
        }
    }

    override fun setSelectionMode(enabled: Boolean, selectedCount: Int) {
        if (binding.etSearch.visibility == View.VISIBLE) {
            // Search closes first so that the title it restores is overwritten by the selection
            // title set below.
            exitSearchMode()
        }
        when {
            enabled -> {
                // With three rows selected, the title reads the selected label followed by ": 3".
                binding.tvTitle.text = "${resources.getString(R.string.selected)}: $selectedCount"
                binding.ivSearch.visibility = View.GONE
                binding.ivDelete.visibility = View.VISIBLE
                binding.ivMarkasread.visibility = View.VISIBLE
            }
            else -> {
                binding.tvTitle.text = resources.getString(R.string.blocked)

                binding.ivDelete.visibility = View.GONE
                binding.ivMarkasread.visibility = View.GONE

                binding.ivSearch.visibility = View.VISIBLE
            }
        }
    }

    override fun deleteSelected() {
        val adapter = binding.rvThreads.adapter as BlockedThreadsAdapter
        // The adapter's current selection is passed to the repository. The DeleteAction gets the
        // adapter so it can act on the list once the repository call completes.
        adapter.vm.repository.deleteThreads(adapter.selectedIds(), adapter.vm, DeleteAction(adapter))
    }

    override fun markAsRead() {
        val adapter = binding.rvThreads.adapter as BlockedThreadsAdapter
        adapter.vm.repository.markAsRead(adapter.selectedIds(), adapter.vm, MarkAsReadAction(adapter))
    }

    /**
     * This holds the toolbar title from before search opened, and exitSearchMode puts it back.
     */
    private var savedTitle = ""

    override fun openSearch() {
        binding.etSearch.visibility = View.VISIBLE
        binding.ivClose.visibility = View.VISIBLE
        binding.ivSearch.visibility = View.GONE
        // The title is saved before it is cleared, or the restore would bring back an empty title.
        savedTitle = binding.tvTitle.text.toString()
        binding.tvTitle.text = ""
        showKeyboard(binding.etSearch)
    }

    override fun exitSearchMode() {
        binding.etSearch.setText("")
        (binding.rvThreads.adapter as BlockedThreadsAdapter).filter(null)
        binding.etSearch.visibility = View.GONE
        binding.ivClose.visibility = View.GONE
        binding.ivSearch.visibility = View.VISIBLE
        binding.tvTitle.text = savedTitle
        hideKeyboard()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Threads reload after any returning activity, whatever the request or result code.
        observeThreads()
    }
}
