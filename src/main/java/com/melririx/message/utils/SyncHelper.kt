package com.melririx.message.utils

import android.content.Context
import android.net.Uri
import com.melririx.message.data.Conversation
import com.melririx.message.model.LocalMessage
import com.melririx.message.view.base.BaseViewModel

/** Loads and changes the conversation lists, in the view model's scope. */
class SyncHelper(private val dbHelper: DBHelper, private val cacheManager: CacheManager) {

    val messageDao get() = dbHelper.getMessageDao()

    private val conversationDao get() = dbHelper.getDatabase().getConversationDao()

    /** Copies the message store's SMS and MMS into the tables, oldest first, those of the sent box as sent, and marks the sync complete. */
    fun sync(vm: BaseViewModel<*>, context: Context, callback: (Unit) -> Unit) = dbHelper.run(vm, {
        val resolver = context.contentResolver
        val sms = resolver.query(Uri.parse("content://sms"), arrayOf("_id", "thread_id", "address", "body", "date", "read", "type"), null, null, null)!!.use { c ->
            generateSequence {
                if (!c.moveToNext()) null else LocalMessage(
                    mmsId = c.getLong(0), threadId = c.getLong(1), address = c.getString(2) ?: "", text = c.getString(3) ?: "",
                    date = c.getLong(4), read = c.getInt(5) != 0, boxId = c.getInt(6)
                )
            }.toList()
        }
        val mms = resolver.query(Uri.parse("content://mms"), arrayOf("_id", "msg_box"), null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(0) to c.getInt(1) else null }.toList()
        }.map { (id, box) ->
            val uri = "content://mms/$id"
            (if (box == 1) dbHelper.readReceivedMms(context, uri) else dbHelper.readSentMms(context, uri)).also { it.mmsId = id }
        }
        (sms + mms).sortedBy { it.date }.forEach {
            if (it.boxId == 2) it.status = 1
            it.id = messageDao.insert(it)
            dbHelper.addToConversation(it)
        }
        cacheManager.put("messages_sync_complete", true)
    }, callback)

    fun threads(blocked: Boolean, vm: BaseViewModel<*>, callback: (MutableList<Conversation>) -> Unit) =
        dbHelper.run(vm, { conversationDao.getAll(blocked).toMutableList() }, callback)

    fun load(threadId: Long, vm: BaseViewModel<*>, callback: (Conversation) -> Unit) =
        dbHelper.run(vm, { conversationDao.get(threadId) }) { it?.let(callback) }

    /** The conversations of the main list as they are stored now. */
    fun observe(items: List<Any>, vm: BaseViewModel<*>, callback: (List<Conversation>) -> Unit) =
        dbHelper.run(vm, { conversationDao.getAll(false) }, callback)

    /** The given conversations as they are stored now, without those deleted since. */
    fun watchThreads(items: List<Any>, vm: BaseViewModel<*>, callback: (List<Conversation>) -> Unit) =
        dbHelper.run(vm, { items.mapNotNull { conversationDao.get((it as Conversation).id) } }, callback)

    fun watch(messageId: Long, vm: BaseViewModel<*>, callback: (LocalMessage) -> Unit) = dbHelper.getMessage(messageId, vm, callback)

    fun deleteThreads(ids: List<Long>, vm: BaseViewModel<*>, callback: (Unit) -> Unit) =
        dbHelper.run(vm, { conversationDao.delete(ids) }, callback)

    fun markAsRead(ids: List<Long>, vm: BaseViewModel<*>, callback: (Unit) -> Unit) =
        dbHelper.run(vm, { ids.forEach(messageDao::markRead) }, callback)
}
