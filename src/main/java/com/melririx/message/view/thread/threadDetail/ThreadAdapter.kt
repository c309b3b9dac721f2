/*
 * Shows a conversation's messages in a RecyclerView and updates rows in place as send and delivery
 * reports come in. Each LocalMessage is bound by its box: boxId 1 is received, anything else is
 * sent. The two callback classes take the message as stored and pass it to replace, which swaps it
 * into the row with the same id.
 */
package com.melririx.message.view.thread.threadDetail

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melririx.message.R
import com.melririx.message.model.LocalMessage
import com.melririx.message.model.ThreadModel
import com.melririx.message.utils.MessageSender

/** A thread's messages, newest first: received ones on the left, sent ones on the right in the bubble tint with their state. */
class ThreadAdapter(
    val context: Context,
    val thread: ThreadModel,
    val items: MutableList<Any>,
    val sender: MessageSender,
    private val view: ThreadDetailView
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val scrollHelper = ScrollHelper(view)
    /**
     * Read once when the adapter is built, so every sent bubble keeps this tint until a new
     * adapter is made.
     */
    private val tint = view.getBubbleTint()

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = items[position] as LocalMessage
        // Received messages have boxId 1; every other box is drawn as sent.
        val sent = message.boxId != 1
        val bubble = holder.itemView.findViewById<LinearLayout>(R.id.ll_bubble)!!
        (holder.itemView as LinearLayout).gravity = if (sent) Gravity.END else Gravity.START
        bubble.setBackgroundColor(if (sent) tint else Color.LTGRAY)
        holder.itemView.findViewById<TextView>(R.id.tv_text)!!.apply {
            text = message.text
            setTextColor(if (sent) Color.WHITE else Color.BLACK)
        }
        holder.itemView.findViewById<TextView>(R.id.tv_state)!!.apply {
            visibility = if (sent) View.VISIBLE else View.GONE
            // Delivered wins over status: a delivered message shows delivered whatever its status.
            // Otherwise status 1 shows sent, and any other value shows sending.
            setText(if (message.delivered) R.string.delivered else if (message.status == 1) R.string.sent else R.string.sending)
        }
        val image = holder.itemView.findViewById<ImageView>(R.id.iv_image)!!
        // Hidden when there is no media, so a recycled row never shows an earlier message's
        // picture.
        image.visibility = if (message.media != null) View.VISIBLE else View.GONE
        message.media?.let { media ->
            Glide.with(image).load(media).into(image)
            image.setOnClickListener { view.showFullMedia(media) }
        }
    }

    /** Shows the message as stored now in place of its older state. */
    fun replace(message: LocalMessage) {
        val index = items.indexOfFirst { (it as LocalMessage).id == message.id }
        // A message not in the list is left out, and no row is added for it.
        if (index < 0) return
        // The stored copy takes the media of the row it replaces, so the picture stays in place
        // after a report.
        message.media = (items[index] as LocalMessage).media
        items[index] = message
        notifyItemChanged(index)
    }
}

/** Shows a message as sent, as [com.melririx.message.utils.SentReports] stores it. */
class MessageSentCallback(private val adapter: ThreadAdapter) : (LocalMessage) -> Unit {
    override fun invoke(message: LocalMessage) {
        // Status 1 is what onBindViewHolder shows as sent.
        message.status = 1
        adapter.replace(message)
    }
}

/** Shows a message as delivered, as the delivery report stored it. */
class MessageDeliveryCallback(private val adapter: ThreadAdapter) : (LocalMessage) -> Unit {
    override fun invoke(message: LocalMessage) = adapter.replace(message)
}
