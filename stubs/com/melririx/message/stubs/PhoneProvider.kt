// Stand-in for the phone's own providers that Robolectric lacks: the message store (sms, mms, mms-sms with
// its thread ids), the contacts, the media store and the block list, in one SQLite file. The start and the
// tests register it for each authority with Robolectric.setupContentProvider; the app never does.
package com.melririx.message.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import java.io.File

class PhoneProvider : ContentProvider() {

    /** One connection a file, shared by the instances registered for each authority. */
    private val db: SQLiteDatabase by lazy {
        val file = context!!.getDatabasePath("phone.db").apply { parentFile?.mkdirs() }
        synchronized(OPEN) { OPEN.getOrPut(file.path) { create(SQLiteDatabase.openOrCreateDatabase(file, null)) } }
    }

    private fun create(db: SQLiteDatabase) = db.apply {
        execSQL("CREATE TABLE IF NOT EXISTS sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date INTEGER, read INTEGER DEFAULT 0, type INTEGER DEFAULT 1, status INTEGER DEFAULT -1)")
        execSQL("CREATE TABLE IF NOT EXISTS mms (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, read INTEGER DEFAULT 0, msg_box INTEGER DEFAULT 1, m_type INTEGER, ct_l TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1)")
        execSQL("CREATE TABLE IF NOT EXISTS addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)")
        execSQL("CREATE TABLE IF NOT EXISTS part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, text TEXT, _data TEXT)")
        execSQL("CREATE TABLE IF NOT EXISTS threads (_id INTEGER PRIMARY KEY, recipients TEXT UNIQUE)")
        execSQL("CREATE TABLE IF NOT EXISTS contacts (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)")
        execSQL("CREATE TABLE IF NOT EXISTS images (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER)")
        execSQL("CREATE TABLE IF NOT EXISTS blocked (_id INTEGER PRIMARY KEY, original_number TEXT)")
    }

    /** A uri's table and the row filter its path sets, e.g. content://mms/5/addr is addr with msg_id 5. */
    private class Target(val table: String, val filters: Map<String, Any> = emptyMap())

    private fun target(uri: Uri): Target {
        val path = uri.pathSegments
        val id = path.lastOrNull()?.toLongOrNull()
        return when (uri.authority) {
            "sms" -> Target("sms", listOfNotNull(BOXES[path.firstOrNull()]?.let { "type" to it }, id?.let { "_id" to it }).toMap())
            "mms" -> when {
                path.getOrNull(1) == "addr" -> Target("addr", mapOf("msg_id" to path[0]))
                path.getOrNull(1) == "part" -> Target("part", mapOf("mid" to path[0]))
                path.firstOrNull() == "part" -> Target("part", listOfNotNull(id?.let { "_id" to it }).toMap())
                else -> Target("mms", listOfNotNull(BOXES[path.firstOrNull()]?.let { "msg_box" to it }, id?.let { "_id" to it }).toMap())
            }
            "com.android.contacts" -> Target("contacts", if (path.firstOrNull() == "phone_lookup") mapOf("data1" to path[1]) else emptyMap())
            "media" -> Target("images", listOfNotNull(id?.let { "_id" to it }).toMap())
            "com.android.blockednumber" -> Target("blocked", listOfNotNull(id?.let { "_id" to it }).toMap())
            else -> throw IllegalArgumentException("Unknown uri $uri")
        }
    }

    private fun where(target: Target, selection: String?, args: Array<String>?): Pair<String?, Array<String>> {
        val clauses = target.filters.keys.map { "$it = ?" } + listOfNotNull(selection?.let { "($it)" })
        return clauses.joinToString(" AND ").ifEmpty { null } to (target.filters.values.map { it.toString() } + args.orEmpty()).toTypedArray()
    }

    /** The thread of a set of recipients, made on first use as the phone's mms-sms provider does. */
    private fun threadId(recipients: List<String>): Long {
        // Recipients are matched as exact strings here, so "+15550001" and "5550001" get separate
        // threads; the phone's provider compares numbers loosely.
        val key = recipients.sorted().joinToString(" ")
        db.insertWithOnConflict("threads", null, ContentValues().apply { put("recipients", key) }, SQLiteDatabase.CONFLICT_IGNORE)
        return db.rawQuery("SELECT _id FROM threads WHERE recipients = ?", arrayOf(key)).use { it.moveToFirst(); it.getLong(0) }
    }

    /** The real providers have many more columns: any the caller writes is added on first use. */
    private fun addColumns(table: String, values: ContentValues?) = synchronized(db) {
        val columns = db.rawQuery("PRAGMA table_info($table)", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(1) else null }.toSet() }
        values?.keySet()?.filter { it !in columns }?.forEach { db.execSQL("ALTER TABLE $table ADD COLUMN `$it`") }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        if (uri.authority == "mms-sms") {
            // Any mms-sms uri answers here with the thread id of its recipient parameters; the
            // phone's provider also serves conversation lists and other paths under that
            // authority.
            return db.rawQuery("SELECT ? AS _id", arrayOf(threadId(uri.getQueryParameters("recipient")).toString()))
        }
        val target = target(uri)
        val (clause, clauseArgs) = where(target, selection, args)
        return db.query(target.table, projection, clause, clauseArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val target = target(uri)
        val row = ContentValues(values ?: ContentValues())
        target.filters.forEach { (column, value) -> if (column != "_id" && !row.containsKey(column)) row.put(column, value.toString()) }
        if (target.table == "sms" && !row.containsKey("thread_id") && row.containsKey("address")) {
            row.put("thread_id", threadId(listOf(row.getAsString("address"))))
        }
        addColumns(target.table, row)
        val id = db.insert(target.table, null, row)
        return ContentUris.withAppendedId(if (target.table == "part") Uri.parse("content://mms/part") else uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val target = target(uri)
        val (clause, clauseArgs) = where(target, selection, args)
        addColumns(target.table, values)
        return db.update(target.table, values, clause, clauseArgs)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val target = target(uri)
        val (clause, clauseArgs) = where(target, selection, args)
        return db.delete(target.table, clause, clauseArgs)
    }

    /** An MMS part's data, kept in a file beside the database. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File(context!!.getDatabasePath("parts"), uri.lastPathSegment!!).apply { parentFile?.mkdirs() }
        update(uri, ContentValues().apply { put("_data", file.path) }, null, null)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * Null for every uri here; the phone's providers return a MIME type for their uris.
     */
    override fun getType(uri: Uri): String? = null

    /** The block list's check, as BlockedNumberContract.isBlocked asks it: whether the number is listed. */
    override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
        // This is an exact match on original_number; the phone's block list also matches the
        // number's E.164 form.
        putBoolean("blocked", method == "is_blocked" && DatabaseUtils.queryNumEntries(db, "blocked", "original_number = ?", arrayOf(arg)) > 0)
    }

    companion object {
        val AUTHORITIES = listOf("sms", "mms", "mms-sms", "com.android.contacts", "media", "com.android.blockednumber")
        private val OPEN = mutableMapOf<String, SQLiteDatabase>()
        private val BOXES = mapOf("inbox" to 1, "sent" to 2, "draft" to 3, "drafts" to 3, "outbox" to 4, "failed" to 5, "queued" to 6)
    }
}
