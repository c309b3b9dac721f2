/*
 * A base adapter for conversation lists, plus its plain subclass. It keeps two lists: currentItems
 * is the caller's list itself, and items is a filtered copy that RecyclerView shows. Every change
 * to the set of conversations is made on currentItems, and then filter(query) rebuilds items with
 * the last search text, so a search stays applied. Selection lives on each Conversation's selected
 * flag and is read from currentItems.
 */
package com.melririx.message.view.threads

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melririx.message.R
import com.melririx.message.data.Conversation
import com.melririx.message.model.LocalMessage
import com.melririx.message.utils.DBHelper
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * Rows of a conversation list. [currentItems] is the list handed in, holding every conversation;
 * [items] are the rows the search shows. A tap opens a conversation, or toggles it while some are
 * selected; a long press toggles it.
 */
abstract class ConversationsAdapter(
    val context: Context,
    list: List<Any>,
    private val onClick: (Conversation) -> Unit,
    private val onLongClick: () -> Unit,
    private val onSelect: () -> Unit
) : RecyclerView.Adapter<ConversationsAdapter.Row>(), KoinComponent {

    @Suppress("UNCHECKED_CAST")
    val currentItems = list as MutableList<Any>
    /**
     * A copy, so filtering never removes anything from currentItems.
     */
    val items = currentItems.toMutableList()
    private var query: CharSequence? = null

    /** The kind of conversation the list takes in: blocked ones or the others. */
    open val blocked = false

    class Row(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_title)!!
        val body: TextView = view.findViewById(R.id.tv_body)!!
        val unread: TextView = view.findViewById(R.id.tv_unread)!!
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(parent.context).inflate(R.layout.item_thread, parent, false))

    override fun onBindViewHolder(row: Row, position: Int) {
        val thread = items[position] as Conversation
        row.title.text = thread.title
        row.body.text = thread.body
        row.unread.text = thread.unreadCount.toString()
        row.unread.visibility = if (thread.unreadCount > 0) View.VISIBLE else View.GONE
        row.itemView.setBackgroundColor(if (thread.selected) SELECTED else Color.TRANSPARENT)
        row.itemView.setOnClickListener {
            // While any conversation is selected, a tap toggles a row instead of opening it.
            if (selectedIds().isEmpty()) onClick(thread) else toggle(thread, onSelect)
        }
        row.itemView.setOnLongClickListener {
            toggle(thread, onLongClick)
            // Returning true consumes the long press, so no click follows it.
            true
        }
    }

    private fun toggle(thread: Conversation, then: () -> Unit) {
        thread.selected = !thread.selected
        // indexOf looks in the shown rows; a row hidden by the search gives -1, which refreshItem
        // skips.
        refreshItem(items.indexOf(thread))
        then()
    }

    /**
     * Reads currentItems, so rows hidden by the search still count as selected.
     */
    fun selectedIds() = currentItems.map { it as Conversation }.filter { it.selected }.map { it.id }

    /** Shows the conversations whose name, number or last message holds the text; all for none. */
    fun filter(text: CharSequence?) {
        query = text
        items.clear()
        // Example: with text "ann", a conversation titled "Anna" is kept because the match ignores
        // case. Null or empty text keeps everything.
        items.addAll(currentItems.filter {
            val thread = it as Conversation
            text.isNullOrEmpty() || listOf(thread.title, thread.targetMsisdn, thread.body).any { field -> field.contains(text, true) }
        })
        notifyDataSetChanged()
    }

    fun refreshItem(index: Int) {
        if (index >= 0) notifyItemChanged(index)
    }

    /** Makes the message its conversation's last and moves that to the top, adding it when new and of the list's kind. */
    fun updateMessage(message: LocalMessage) {
        val thread = currentItems.map { it as Conversation }.firstOrNull { it.id == message.threadId }
            ?: get<DBHelper>().newConversation(message).takeIf { it.blocked == blocked } ?: return
        thread.body = message.text
        thread.lastMessageDate = message.date
        // Only a received (boxId 1) unread message adds to the count. Example: a row showing 2
        // unread gets a new unread incoming message and shows 3.
        if (message.boxId == 1 && !message.read) thread.unreadCount++
        currentItems.remove(thread)
        currentItems.add(0, thread)
        filter(query)
    }

    fun add(thread: Conversation) {
        // Conversations of the other kind are dropped.
        if (thread.blocked != blocked) return
        currentItems.add(0, thread)
        filter(query)
    }

    /** Shows the given conversations instead, none selected. */
    fun replaceAll(threads: List<Conversation>) {
        currentItems.clear()
        currentItems.addAll(threads)
        filter(query)
        // onSelect runs so the selection display catches up with the new list.
        onSelect()
    }

    /**
     * Keeps only the unselected conversations, so onSelect then runs with no selected rows left.
     */
    fun removeSelected() = replaceAll(currentItems.map { it as Conversation }.filter { !it.selected })

    fun markSelectedRead() = replaceAll(currentItems.map { it as Conversation }.onEach {
        // Selected rows lose their unread count and every row is deselected; the same objects are
        // put back.
        if (it.selected) it.unreadCount = 0
        it.selected = false
    })

    companion object {
        // A translucent tint, alpha 64 of 255, drawn behind selected rows.
        private val SELECTED = Color.argb(64, 33, 150, 243)
    }
}

class ThreadsAdapter(
    context: Context,
    list: List<Any>,
    val viewModel: ThreadsViewModel,
    onClick: (Conversation) -> Unit,
    onLongClick: () -> Unit,
    onSelect: () -> Unit
) : ConversationsAdapter(context, list, onClick, onLongClick, onSelect)
