package com.melririx.message.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.klinker.android.send_message.Message
import com.klinker.android.send_message.Settings
import com.klinker.android.send_message.Transaction
import com.melririx.message.data.MessageDeliveryEvent
import com.melririx.message.data.MessageSentEvent
import com.melririx.message.model.LocalMessage
import com.melririx.message.model.ThreadModel
import com.melririx.message.view.base.BaseViewModel
import com.melririx.message.view.thread.threadDetail.ScrollHelper
import org.koin.core.KoinComponent
import org.koin.core.get
import java.io.ByteArrayOutputStream

/** Sends messages through the SMS/MMS library and follows them until they are delivered. */
class MessageSender(private val dbHelper: DBHelper, private val settings: SettingsManager, private val cacheManager: CacheManager) {

    /**
     * Stores the message as sent by the user, an MMS when it has pictures, hands it to the library
     * with the events its receivers post, and calls back with its thread once it is on its conversation.
     */
    fun sendMessage(thread: ThreadModel?, vm: BaseViewModel<*>, context: Context, media: Array<Bitmap>?, address: String, text: String, callback: (Long) -> Unit) {
        val message = LocalMessage(threadId = thread?.id ?: 0, address = address, text = text, read = true, boxId = 2, type = if (media == null) "sms" else "mms")
        dbHelper.insertMessage(message, vm) { id ->
            message.id = id
            if (media != null) cacheManager.put("lastMMSID", id)
            val outgoing = Message(text, address).apply { media?.let { images = it } }
            val options = Settings().apply {
                deliveryReports = settings.isDeliveryReportEnabled()
                useSystemSending = true
            }
            Transaction(context, options).sendNewMessage(outgoing, message.threadId, MessageSentEvent(id), MessageDeliveryEvent(id))
            dbHelper.run(vm, { dbHelper.addToConversation(message) }) { callback(message.threadId) }
        }
    }

    /** Hands the message as stored now to the callback. */
    fun track(messageId: Long, scrollHelper: ScrollHelper, callback: (LocalMessage) -> Unit) = dbHelper.getMessage(messageId, null, callback)

    /** The first picture part of a stored MMS. */
    fun mediaOf(context: Context, mmsId: Long): Uri? = context.contentResolver.query(
        Uri.parse("content://mms/part"), arrayOf("_id"), "mid = ? AND ct LIKE 'image/%'", arrayOf(mmsId.toString()), null
    )?.use { if (it.moveToFirst()) Uri.parse("content://mms/part/${it.getLong(0)}") else null }
}

/** Stores a message as sent when its sent report comes, whether a screen shows it or not. */
object SentReports : (Any) -> Unit, KoinComponent {
    override fun invoke(event: Any) {
        if (event !is MessageSentEvent) return
        val dbHelper = get<DBHelper>()
        dbHelper.getMessage(event.messageId, null) { dbHelper.updateMessage(it.apply { status = 1 }, null) {} }
    }
}

/** The picture at the path, made smaller until it fits in maxBytes as a JPEG. */
fun createThumbnail(path: String, maxBytes: Int): Bitmap? {
    var bitmap = BitmapFactory.decodeFile(path) ?: return null
    while (bitmap.width > 1 && ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.size() > maxBytes) {
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width * 3 / 4, bitmap.height * 3 / 4, true)
    }
    return bitmap
}

/** The key under which a thread's work is queued. */
fun ThreadModel.ownerKey() = "thread:$id"

/** The contact's name for a thread's number, or none. */
object NameImages {
    class Entry(val name: String)

    fun of(dbHelper: DBHelper, address: String) = Entry(dbHelper.contactName(address).takeIf { it != address } ?: "")
}
