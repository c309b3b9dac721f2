/*
 * Loads the unblocked conversations through SyncHelper and runs bulk delete and mark-read on the
 * selected ones, then tells the view to show the stored state again.
 */
package com.melririx.message.view.threads

import android.view.View
import com.melririx.message.data.Conversation
import com.melririx.message.utils.CacheManager
import com.melririx.message.utils.SyncHelper
import com.melririx.message.view.base.BaseView
import com.melririx.message.view.base.BaseViewModel

/** A list of conversations whose rows can be selected. */
interface ThreadListView : BaseView {
    fun setSelectionMode(enabled: Boolean, count: Int)
}

interface ThreadsView : ThreadListView {
    fun openNewThread()
    fun showSearch()
    fun hideSearch()
    fun showOverflowMenu(v: View)
    /** Shows the conversations as they are stored now. */
    fun observeThreads()
    /** Shows the listed conversations' stored state. */
    fun observeStatus()
}

class ThreadsViewModel(val syncHelper: SyncHelper, val preferences: CacheManager) : BaseViewModel<ThreadsView>() {

    private var threads: List<Conversation> = emptyList()

    /**
     * Read from the list the last load returned, by each conversation's selected flag; before any
     * load it is empty.
     */
    private val selectedIds get() = threads.filter { it.selected }.map { it.id }

    /** Loads the conversations that are not blocked, newest first. */
    fun load(callback: (MutableList<Conversation>) -> Unit) = syncHelper.threads(false, this) {
        // Kept so deleteSelected and markAsRead can find which conversations are selected.
        threads = it
        callback(it)
    }

    fun deleteSelected() = syncHelper.deleteThreads(selectedIds, this) { view?.observeThreads() }

    fun markAsRead() = syncHelper.markAsRead(selectedIds, this) { view?.observeStatus() }
}
