/*
 * Reads and writes the Message table with raw SQL on the Room database's writable connection. The
 * internal rows helper is shared with ConversationDao_Impl. It runs a query, calls the mapper once
 * per row until the cursor runs out, and closes the cursor after collecting, giving an empty list
 * when nothing matches. values and read map the model to columns and back, with address stored as
 * senderMsisdn and mmsId as contentId.
 */
package com.melririx.message.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.melririx.message.data.MessagesDatabase
import com.melririx.message.model.LocalMessage

interface MessageDao {
    /** Stores a new message and returns its id; the message's own id is not used. */
    fun insert(message: LocalMessage): Long
    fun update(message: LocalMessage)
    fun get(id: Long): LocalMessage?
    fun getLastSent(): LocalMessage?
    /** The thread's messages, newest first. */
    fun getThread(threadId: Long): List<LocalMessage>
    fun markRead(threadId: Long)
    fun changeConversationVisibility(threadId: Long)
}

/** The rows of a query, each read from the cursor. */
internal fun <T : Any> MessagesDatabase.rows(sql: String, args: Array<out Any>, read: (Cursor) -> T) =
    openHelper.writableDatabase.query(sql, args).use { c -> generateSequence { if (c.moveToNext()) read(c) else null }.toList() }

class MessageDao_Impl(private val database: MessagesDatabase) : MessageDao {

    private val db get() = database.openHelper.writableDatabase

    /**
     * Leaves out id, so an insert gets a new row id from SQLite and an update uses the id only in
     * its where clause.
     */
    private fun values(message: LocalMessage) = ContentValues().apply {
        put("threadId", message.threadId)
        put("senderMsisdn", message.address)
        put("date", message.date)
        put("text", message.text)
        put("read", message.read)
        put("status", message.status)
        put("type", message.type)
        put("contentId", message.mmsId)
        put("boxId", message.boxId)
        put("delivered", message.delivered)
    }

    private fun read(c: Cursor) = LocalMessage(
        id = c.getLong(c.getColumnIndexOrThrow("id")),
        threadId = c.getLong(c.getColumnIndexOrThrow("threadId")),
        address = c.getString(c.getColumnIndexOrThrow("senderMsisdn")),
        text = c.getString(c.getColumnIndexOrThrow("text")),
        date = c.getLong(c.getColumnIndexOrThrow("date")),
        read = c.getInt(c.getColumnIndexOrThrow("read")) != 0,
        status = c.getInt(c.getColumnIndexOrThrow("status")),
        type = c.getString(c.getColumnIndexOrThrow("type")),
        mmsId = c.getLong(c.getColumnIndexOrThrow("contentId")),
        boxId = c.getInt(c.getColumnIndexOrThrow("boxId")),
        delivered = c.getInt(c.getColumnIndexOrThrow("delivered")) != 0
    )

    fun list(sql: String, vararg args: Any) = database.rows(sql, args, ::read)

    override fun insert(message: LocalMessage) = db.insert("Message", SQLiteDatabase.CONFLICT_NONE, values(message))

    override fun update(message: LocalMessage) {
        // Overwrites every mapped column of the row with the message's id, and changes nothing
        // when no such row exists.
        db.update("Message", SQLiteDatabase.CONFLICT_NONE, values(message), "id = ?", arrayOf(message.id))
    }

    override fun get(id: Long) = list("SELECT * FROM Message WHERE id = ?", id).firstOrNull()

    /**
     * Box 2 holds sent messages. Among equal dates the higher id counts as newer, and null comes
     * back when no sent message is stored.
     */
    override fun getLastSent() = list("SELECT * FROM Message WHERE boxId = 2 ORDER BY date DESC, id DESC LIMIT 1").firstOrNull()

    override fun getThread(threadId: Long) = list("SELECT * FROM Message WHERE threadId = ? ORDER BY date DESC, id DESC", threadId)

    /**
     * Runs two separate updates. This class's method zeroes the Conversation row's unread count,
     * and then ConversationDao's method sets read on the thread's Message rows.
     */
    override fun markRead(threadId: Long) {
        changeConversationVisibility(threadId)
        database.getConversationDao().changeVisibility(threadId)
    }

    /** The thread's conversation no longer counts unread messages. */
    override fun changeConversationVisibility(threadId: Long) {
        db.execSQL("UPDATE Conversation SET unreadCount = 0 WHERE id = ?", arrayOf(threadId))
    }
}
