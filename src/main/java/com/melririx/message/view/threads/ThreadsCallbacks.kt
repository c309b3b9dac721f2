/*
 * Click, selection, scroll, search and load callbacks for the conversation list fragment, written
 * as function or listener classes that forward to the fragment or the adapter. The list extension
 * finds the fragment's rv_threads RecyclerView and gives null while the fragment has no view, so
 * the scroll and search callbacks then do nothing. Several aliases reuse one class for two events.
 */
package com.melririx.message.view.threads

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.melririx.message.R
import com.melririx.message.data.Conversation
import com.melririx.message.model.LocalMessage
import com.melririx.message.view.thread.ThreadContainerActivity

private val Fragment.list get() = view?.findViewById<RecyclerView>(R.id.rv_threads)

/** Opens the tapped conversation. */
class OnItemClick(private val fragment: Fragment, private val list: List<Any>) : (Conversation) -> Unit {
    override fun invoke(thread: Conversation) {
        // The conversation id goes in the thread_id extra.
        fragment.startActivity(Intent(fragment.requireContext(), ThreadContainerActivity::class.java).putExtra("thread_id", thread.id))
    }
}

/** Shows how many conversations are selected, leaving selection mode at none. */
class OnItemSelect(private val fragment: Fragment, private val list: List<Any>) : () -> Unit {
    override fun invoke() {
        // Counts from the list handed in. The fragment must implement ThreadListView, or the cast
        // throws.
        val count = list.count { (it as Conversation).selected }
        (fragment as ThreadListView).setSelectionMode(count > 0, count)
    }
}

/**
 * A long press is handled the same way as a selection change.
 */
typealias OnItemLongClick = OnItemSelect

/** Shows the list from its first, newest conversation once it is laid out. */
class PostScrollRunnable(private val fragment: Fragment, private val list: List<Any>) : Runnable {
    override fun run() {
        fragment.list?.scrollToPosition(0)
    }
}

/** Filters the list by the search text. */
class SearchWatcher(private val fragment: Fragment) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        (fragment.list?.adapter as? ConversationsAdapter)?.filter(s)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}

class LoadThreadsCallback(private val fragment: ThreadsFragment) : (MutableList<Conversation>) -> Unit {
    override fun invoke(threads: MutableList<Conversation>) = fragment.setupList(threads)
}

class SyncCallback(private val fragment: ThreadsFragment) : (Unit) -> Unit {
    override fun invoke(done: Unit) = fragment.continueWithSync()
}

class ObserveCallback(private val adapter: ConversationsAdapter) : (List<Conversation>) -> Unit {
    /**
     * The incoming list replaces every conversation, and the current search text is applied to it.
     */
    override fun invoke(threads: List<Conversation>) = adapter.replaceAll(threads)
}

typealias StatusCallback = ObserveCallback

class ThreadCallback(private val adapter: ConversationsAdapter) : (Conversation) -> Unit {
    /**
     * add drops a conversation whose blocked flag differs from the adapter's.
     */
    override fun invoke(thread: Conversation) = adapter.add(thread)
}

/** Shows a sent or delivered message on its conversation. */
class SentCallback(private val adapter: ConversationsAdapter) : (LocalMessage) -> Unit {
    override fun invoke(message: LocalMessage) = adapter.updateMessage(message)
}

/**
 * Delivery reports update the list the same way as sent ones.
 */
typealias DeliveryCallback = SentCallback
