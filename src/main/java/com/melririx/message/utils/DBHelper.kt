/*
 * Connects callers to the message and conversation tables and to the phone's SMS, MMS, contacts
 * and block-list providers. run is the shared path. processReceivedMessage, for example, reads the
 * stored message on the IO dispatcher and folds it into its conversation through
 * addToConversation. It then posts the conversation to the event bus and calls back on the main
 * thread. The MMS readers build a LocalMessage straight from the provider.
 */
package com.melririx.message.utils

import android.content.Context
import android.net.Uri
import android.provider.BlockedNumberContract
import android.provider.ContactsContract
import android.provider.Telephony
import androidx.lifecycle.viewModelScope
import com.melririx.message.data.Conversation
import com.melririx.message.data.MessagesDatabase
import com.melririx.message.model.LocalMessage
import com.melririx.message.view.base.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Database work off the main thread: each call runs in the view model's scope (or the app's when
 * there is none) and hands its result to the callback on the main thread.
 */
class DBHelper(private val context: Context, private val database: MessagesDatabase) {

    fun getDatabase() = database

    fun getMessageDao() = database.getMessageDao()

    /**
     * Starts on the main dispatcher, switches to IO for work and returns for the callback. Once
     * the view model is cleared its scope is cancelled and the callback never runs, but without a
     * view model the global scope always runs it. An exception in work skips the callback.
     */
    fun <T> run(vm: BaseViewModel<*>?, work: () -> T, callback: (T) -> Unit) {
        (vm?.viewModelScope ?: GlobalScope).launch(Dispatchers.Main) {
            callback(withContext(Dispatchers.IO) { work() })
        }
    }

    /** Stores the message; one without a thread gets the message store's thread of its address. */
    fun insertMessage(message: LocalMessage, vm: BaseViewModel<*>?, callback: (Long) -> Unit) = run(vm, {
        // A thread id of 0 means none, so the provider's thread for the address is used, created
        // if missing. The new row id then goes to the callback.
        if (message.threadId == 0L) {
            message.threadId = Telephony.Threads.getOrCreateThreadId(context, message.address)
        }
        getMessageDao().insert(message)
    }, callback)

    fun updateMessage(message: LocalMessage, vm: BaseViewModel<*>?, callback: (Unit) -> Unit) =
        run(vm, { getMessageDao().update(message) }, callback)

    /**
     * An id with no stored message gives null, and the callback is then skipped.
     */
    fun getMessage(id: Long, vm: BaseViewModel<*>?, callback: (LocalMessage) -> Unit) =
        run(vm, { getMessageDao().get(id) }) { it?.let(callback) }

    /**
     * Tied to no view model, and the callback gets null when no sent message is stored.
     */
    fun getLastSentMessage(callback: (LocalMessage?) -> Unit) = run(null, { getMessageDao().getLastSent() }, callback)

    /** Runs on the calling thread, so the change is stored when it returns. */
    fun setDelivered(message: LocalMessage, delivered: Boolean) {
        message.delivered = delivered
        getMessageDao().update(message)
    }

    /** Puts a stored received message on its conversation and posts that as a [com.melririx.message.model.ThreadEvent]. */
    fun processReceivedMessage(id: Long, vm: BaseViewModel<*>?, callback: (Conversation) -> Unit) =
        run(vm, { addToConversation(getMessageDao().get(id)!!) }) {
            // Posting comes before the callback. An id with no stored message fails the non-null
            // assertion on IO, so neither happens.
            MessageEventBus.post(it)
            callback(it)
        }

    /**
     * Makes the message its conversation's last, creating the conversation on its first message; the
     * conversation is blocked while the phone's block list holds its number.
     */
    fun addToConversation(message: LocalMessage): Conversation {
        val dao = database.getConversationDao()
        // An existing conversation has its blocked flag refreshed from the block list on every
        // message, and a missing one is built new.
        val thread = dao.get(message.threadId)?.apply { blocked = BlockedNumberContract.isBlocked(context, message.address) }
            ?: newConversation(message)
        thread.body = message.text
        thread.lastMessageDate = message.date
        // Only unread messages count: a conversation with 2 unread goes to 3 for an unread message
        // and stays at 2 for a read one.
        if (!message.read) thread.unreadCount++
        dao.save(thread)
        return thread
    }

    /** The message's conversation as it starts, named after the contact and blocked as the block list says. */
    fun newConversation(message: LocalMessage) = Conversation(
        id = message.threadId, title = contactName(message.address), targetMsisdn = message.address,
        recipients = message.address, blocked = BlockedNumberContract.isBlocked(context, message.address)
    )

    /** The contact's name for a number, or the number itself. */
    fun contactName(address: String): String = context.contentResolver.query(
        Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address)),
        arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null
    )?.use { if (it.moveToFirst()) it.getString(0) else null } ?: address

    /**
     * Received MMS take the PDU_FROM address and sent ones the PDU_TO address.
     */
    fun readReceivedMms(context: Context, uri: String) = readMms(context, Uri.parse(uri), PDU_FROM)

    fun readSentMms(context: Context, uri: String) = readMms(context, Uri.parse(uri), PDU_TO)

    /** An MMS of the message store with its provider id, its address of the given type and its text parts. */
    private fun readMms(context: Context, uri: Uri, addressType: Int): LocalMessage {
        val resolver = context.contentResolver
        // A null or empty cursor throws. The date is multiplied by 1000, so 5 becomes 5000, to
        // match LocalMessage's millisecond default. id holds the provider's _id.
        val message = resolver.query(uri, arrayOf("_id", "thread_id", "date", "read", "msg_box"), null, null, null)!!.use {
            it.moveToFirst()
            LocalMessage(
                id = it.getLong(0), threadId = it.getLong(1), date = it.getLong(2) * 1000,
                read = it.getInt(3) != 0, boxId = it.getInt(4), type = "mms"
            )
        }
        // The first address of that type, or an empty string when there is none.
        message.address = resolver.query(
            Uri.parse("content://mms/${message.id}/addr"), arrayOf("address"), "type = ?", arrayOf(addressType.toString()), null
        )?.use { if (it.moveToFirst()) it.getString(0) else null } ?: ""
        // Plain-text parts are joined by line breaks, so the parts Hi and there give two lines. A
        // part with null text ends the joining there.
        message.text = resolver.query(
            Uri.parse("content://mms/part"), arrayOf("text"), "mid = ? AND ct = ?", arrayOf(message.id.toString(), "text/plain"), null
        )?.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.joinToString("\n") } ?: ""
        return message
    }

    companion object {
        private const val PDU_FROM = 137
        private const val PDU_TO = 151
    }
}
