/*
 * Reads and writes the Conversation table with raw SQL on the Room database's writable connection.
 * Every query goes through the rows helper in MessageDao.kt, with this class's read as the row
 * mapper. Save writes the same columns back, so read and save must name the same columns. Deleting
 * a conversation also removes its Message rows, and marking a thread read is split between this
 * class and MessageDao.markRead.
 */
package com.melririx.message.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.melririx.message.data.Conversation
import com.melririx.message.data.MessagesDatabase

interface ConversationDao {
    /**
     * Null when no row has that id.
     */
    fun get(id: Long): Conversation?
    /** Stores the conversation under its id, replacing an older row. */
    fun save(conversation: Conversation)
    /** The blocked or the other conversations, newest first. */
    fun getAll(blocked: Boolean): List<Conversation>
    /** Removes the conversations with their messages. */
    fun delete(ids: List<Long>)
    /**
     * MessageDao.markRead calls this right after it zeroes the conversation's unread count.
     */
    fun changeVisibility(threadId: Long)
}

class ConversationDao_Impl(private val database: MessagesDatabase) : ConversationDao {

    /**
     * Fetched from the open helper on each use rather than held in a field.
     */
    private val db get() = database.openHelper.writableDatabase

    /**
     * Booleans come back as integers, where non-zero means true, and a missing column throws.
     */
    private fun read(c: Cursor) = Conversation(
        id = c.getLong(c.getColumnIndexOrThrow("id")),
        title = c.getString(c.getColumnIndexOrThrow("name")),
        targetMsisdn = c.getString(c.getColumnIndexOrThrow("targetMsisdn")),
        body = c.getString(c.getColumnIndexOrThrow("lastMessage")),
        lastMessageDate = c.getLong(c.getColumnIndexOrThrow("lastMessageDate")),
        unreadCount = c.getInt(c.getColumnIndexOrThrow("unreadCount")),
        blocked = c.getInt(c.getColumnIndexOrThrow("blocked")) != 0,
        recipients = c.getString(c.getColumnIndexOrThrow("recipients")),
        selected = c.getInt(c.getColumnIndexOrThrow("selected")) != 0
    )

    fun list(sql: String, vararg args: Any) = database.rows(sql, args, ::read)

    override fun get(id: Long) = list("SELECT * FROM Conversation WHERE id = ?", id).firstOrNull()

    override fun save(conversation: Conversation) {
        db.insert("Conversation", SQLiteDatabase.CONFLICT_REPLACE, ContentValues().apply {
            put("id", conversation.id)
            put("name", conversation.title)
            put("targetMsisdn", conversation.targetMsisdn)
            put("lastMessage", conversation.body)
            put("lastMessageDate", conversation.lastMessageDate)
            put("unreadCount", conversation.unreadCount)
            put("blocked", conversation.blocked)
            put("recipients", conversation.recipients)
            put("selected", conversation.selected)
        })
    }

    /**
     * The Boolean argument is bound as 1 or 0, the same values save stores.
     */
    override fun getAll(blocked: Boolean) =
        list("SELECT * FROM Conversation WHERE blocked = ? ORDER BY lastMessageDate DESC", blocked)

    /**
     * Each id gets its own two statements, messages before the conversation, with no transaction
     * around them, and an empty list does nothing.
     */
    override fun delete(ids: List<Long>) = ids.forEach {
        db.execSQL("DELETE FROM Message WHERE threadId = ?", arrayOf(it))
        db.execSQL("DELETE FROM Conversation WHERE id = ?", arrayOf(it))
    }

    /** Every message of the thread counts as read. */
    override fun changeVisibility(threadId: Long) {
        db.execSQL("UPDATE Message SET read = 1 WHERE threadId = ?", arrayOf(threadId))
    }
}
