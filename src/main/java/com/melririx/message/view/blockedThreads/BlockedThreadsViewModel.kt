/*
 * Backs the screen of blocked conversations. The view model loads them through SyncHelper with the
 * blocked flag set, and the adapter reuses the shared conversation rows but accepts only blocked
 * ones. DeleteAction and MarkAsReadAction are function objects that, once invoked, act on whatever
 * rows the adapter has selected. The aliases give this package the thread list's click, selection,
 * scroll, search and load helpers under its own names.
 */
package com.melririx.message.view.blockedThreads

import android.content.Context
import com.melririx.message.data.Conversation
import com.melririx.message.model.BlockedThread
import com.melririx.message.utils.SyncHelper
import com.melririx.message.view.base.BaseViewModel
import com.melririx.message.view.threads.ConversationsAdapter
import com.melririx.message.view.threads.ThreadListView

interface BlockedThreadsView : ThreadListView {
    fun openSearch()
    fun exitSearchMode()
    fun deleteSelected()
    fun markAsRead()
}

class BlockedThreadsViewModel(val repository: SyncHelper) : BaseViewModel<BlockedThreadsView>() {

    /**
     * Passing true asks SyncHelper for the blocked conversations, and the loaded list comes back
     * through callback.
     */
    fun loadThreads(callback: (List<BlockedThread>) -> Unit) = repository.threads(true, this, callback)
}

class BlockedThreadsAdapter(
    context: Context,
    list: List<Any>,
    val vm: BlockedThreadsViewModel,
    onClick: (Conversation) -> Unit,
    onLongClick: () -> Unit,
    onSelect: () -> Unit
) : ConversationsAdapter(context, list, onClick, onLongClick, onSelect) {

    /**
     * With this set, add and updateMessage in ConversationsAdapter take in only conversations
     * marked blocked.
     */
    override val blocked = true
}

class DeleteAction(private val adapter: ConversationsAdapter) : (Unit) -> Unit {
    /**
     * The Unit argument carries nothing; the call drops the selected rows from the adapter.
     */
    override fun invoke(done: Unit) = adapter.removeSelected()
}

class MarkAsReadAction(private val adapter: ConversationsAdapter) : (Unit) -> Unit {
    override fun invoke(done: Unit) = adapter.markSelectedRead()
}

typealias ThreadClickListener = com.melririx.message.view.threads.OnItemClick
typealias ThreadLongClickListener = com.melririx.message.view.threads.OnItemLongClick
typealias ThreadCheckListener = com.melririx.message.view.threads.OnItemSelect
typealias LayoutRunnable = com.melririx.message.view.threads.PostScrollRunnable
typealias SearchWatcher = com.melririx.message.view.threads.SearchWatcher
typealias ThreadLoadedCallback = com.melririx.message.view.threads.ThreadCallback
