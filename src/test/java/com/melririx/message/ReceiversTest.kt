/*
 * Tests the broadcast receivers the platform triggers: incoming SMS, incoming and downloaded MMS,
 * sent and delivered reports, the MMS-sent callback and notification dismissal. Each test builds
 * the raw input, sends it to the receiver through a broadcast or a direct call, and then waits on
 * what the receivers leave behind: rows reached through the Room DAOs, posted bus events,
 * notifications, toasts and vibration. pdu in the companion is also used by the other test classes
 * to deliver SMS.
 */
package com.melririx.message

import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Vibrator
import android.provider.ContactsContract
import android.telephony.SmsManager
import android.widget.Toast
import com.melririx.message.dao.ConversationDao_Impl
import com.melririx.message.dao.MessageDao_Impl
import com.melririx.message.data.Conversation
import com.melririx.message.data.MessageDeliveryEvent
import com.melririx.message.data.MessageSentEvent
import com.melririx.message.model.LocalMessage
import com.melririx.message.utils.CacheManager
import com.melririx.message.utils.DBHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

class ReceiversTest : AppTest() {

    /**
     * Cast to the generated DAO class so tests can call its query and save methods directly.
     */
    private val messages get() = koin<DBHelper>().getMessageDao() as MessageDao_Impl
    private val conversations get() = koin<DBHelper>().getDatabase().getConversationDao() as ConversationDao_Impl
    /**
     * Every notification currently posted, as the shadow NotificationManager records them.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    companion object {
    /** An SMS-DELIVER PDU in UCS-2, with a concatenation header when it is one of several parts. */
    fun pdu(from: String, text: String, part: Int = 1, parts: Int = 1): ByteArray = ByteArrayOutputStream().apply {
        val digits = from.removePrefix("+")
        write(byteArrayOf(0, if (parts > 1) 0x44 else 0x04, digits.length.toByte(), 0x91.toByte()))
        // Digits are packed two per byte with the nibbles swapped and an odd count padded with F:
        // "15550001" becomes 0x51 0x55 0x00 0x10, and "123" would become 0x21 0xF3.
        digits.padEnd(digits.length + digits.length % 2, 'F').chunked(2).forEach { write(it[1].digitToInt(16) shl 4 or it[0].digitToInt(16)) }
        write(byteArrayOf(0, 0x08, 0x62, 0x21, 0x51, 0x21, 0x43, 0x65, 0x00))
        // UTF-16BE gives two bytes per character, so "Hello " is 12 bytes.
        val body = text.toByteArray(Charsets.UTF_16BE)
        // The reference 42 is the same in every part, followed by the part count and this part's
        // number.
        val header = if (parts > 1) byteArrayOf(5, 0, 3, 42, parts.toByte(), part.toByte()) else ByteArray(0)
        // write(Int) puts out only the low eight bits, so header plus body is written as one byte:
        // 6 + 12 = 18 for the first part of "Hello world".
        write(header.size + body.size)
        write(header)
        write(body)
    }.toByteArray()
    }

    /**
     * Inserts a row into the MMS store and returns its Uri, throwing if the insert gives none.
     */
    private fun mms(values: ContentValues.() -> Unit) = app.contentResolver.insert(Uri.parse("content://mms"), ContentValues().apply(values))!!

    @Test
    fun incomingSmsIsStoredPostedAndNotifiedPerSender() {
        // Gives the first sender a contact name, while the second sender stays unknown.
        app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put("display_name", "Alice")
            put("data1", "+15550001")
        })
        val deliver = Intent("android.provider.Telephony.SMS_DELIVER")
        // Two parts from Alice and a single-part message from another sender, all in one
        // broadcast.
        app.sendOrderedBroadcast(Intent(deliver).putExtra("format", "3gpp").putExtra("pdus", arrayOf<Any>(
            pdu("+15550001", "Hello ", 1, 2), pdu("+15550001", "world", 2, 2), pdu("+15550002", "Hi")
        )), null)
        // One notification per sender, not one per PDU.
        waitFor { notifications.size == 2 }

        // The two parts are joined into one stored message.
        assertEquals(setOf("Hello world", "Hi"), messages.list("SELECT * FROM Message").map { it.text }.toSet())
        assertEquals(setOf("Hello world", "Hi"), events.filterIsInstance<LocalMessage>().map { it.text }.toSet())
        // A known sender is titled by contact name, an unknown one by number.
        assertEquals(setOf("Alice", "+15550002"), notifications.map { it.extras.getString("android.title") }.toSet())
        val alice = conversations.get(events.filterIsInstance<LocalMessage>().first { it.address == "+15550001" }.threadId)!!
        // The conversation's body is the joined text, with one unread message.
        assertEquals("Hello world" to 1, alice.body to alice.unreadCount)

        // An SMS_DELIVER intent with no PDUs adds no rows.
        app.sendOrderedBroadcast(deliver, null)
        waitFor { true }
        assertEquals(2, messages.list("SELECT * FROM Message").size)
    }

    @Test
    fun incomingMmsIsReadFromTheStoreAndKeepsItsProviderId() {
        // This first row exists only so that the message under test does not get the first id.
        mms { put("thread_id", 9) }
        // The date is given in seconds and is stored in milliseconds: 1 700 000 000 × 1000.
        val uri = mms { put("thread_id", 5); put("date", 1_700_000_000); put("msg_box", 1) }
        app.contentResolver.insert(Uri.parse("$uri/addr"), ContentValues().apply { put("address", "+15550003"); put("type", 137) })
        app.contentResolver.insert(Uri.parse("$uri/part"), ContentValues().apply { put("ct", "text/plain"); put("text", "Look") })

        // Called directly with the row's Uri rather than through a broadcast.
        MmsReceiver2().onMessageReceived(app, uri)
        waitFor { notifications.size == 1 }

        val stored = messages.list("SELECT * FROM Message").single()
        // The provider id 2 is kept as mmsId, apart from the local row id.
        assertEquals(listOf(2L, 5L, 1_700_000_000_000L), listOf(stored.mmsId, stored.threadId, stored.date))
        assertEquals("+15550003" to "Look", stored.address to stored.text)
        // The posted event carries the same local id as the stored row.
        assertEquals(stored.id, events.filterIsInstance<LocalMessage>().single().id)
    }

    @Test
    fun wapPushIsDownloadedAndTheRetrievedMmsReachesMmsReceiver2() {
        // Takes Ints, so octets above 0x7F can be written as literals without a cast each.
        fun bytes(vararg octets: Int) = ByteArray(octets.size) { octets[it].toByte() }
        val notificationInd = bytes(0x8C, 0x82, 0x98, 'T'.code, '1'.code, 0, 0x8D, 0x92, 0x8A, 0x80, 0x8E, 1, 100,
            0x88, 4, 0x81, 2, 0x0E, 0x10, 0x83) + "http://mmsc/1".toByteArray() + 0
        // Robolectric drops the mime type of a manifest filter, so the receiver is registered with its filter here.
        app.registerReceiver(MmsReceiver(), IntentFilter("android.provider.Telephony.WAP_PUSH_DELIVER", "application/vnd.wap.mms-message"))
        // The broadcast's type must match the MIME type in the registered filter.
        app.sendOrderedBroadcast(Intent("android.provider.Telephony.WAP_PUSH_DELIVER")
            .setType("application/vnd.wap.mms-message").putExtra("data", notificationInd), null)

        val sms = shadowOf(SmsManager.getDefault())
        // The push causes a download from the URL it carries.
        waitFor { sms.lastDownloadedMultimediaMessageParams?.locationUrl == "http://mmsc/1" }
        // The carrier's m-retrieve-conf from +15550003, dated, multipart/mixed with one text/plain part "Hi".
        val retrieveConf = bytes(0x8C, 0x84, 0x8D, 0x92, 0x85, 4, 0x65, 0x53, 0xF1, 0, 0x89, 11, 0x80) + "+15550003".toByteArray() +
            bytes(0, 0x84, 0xA3, 1, 1, 2, 0x83) + "Hi".toByteArray()
        val downloaded = sms.lastDownloadedMultimediaMessageParams.downloadedIntent!!
        // The download result is read from the file named in the saved intent, so the retrieved
        // message is written there before the callback.
        File(shadowOf(downloaded).savedIntent.getStringExtra("file_path")!!).writeBytes(retrieveConf)
        // Firing the intent reports that the download is finished.
        downloaded.send()
        // The retrieved message arrives on the bus with its sender and text.
        waitFor { events.filterIsInstance<LocalMessage>().any { it.address == "+15550003" && it.text == "Hi" } }
    }

    @Test
    fun sentAndDeliveredReportsUpdateAndPost() {
        val outbox = app.contentResolver.insert(Uri.parse("content://sms/outbox"), ContentValues().apply { put("address", "+15550004"); put("body", "Yo") })
        // The sent report carries the outbox row's Uri and a bundle, which comes back on the bus.
        app.sendBroadcast(Intent("com.melririx.message.SMS_SENT").putExtra("message_uri", outbox.toString())
            .putExtra("com.klinker.android.send_message.SENT_SMS_BUNDLE", MessageSentEvent(42)))
        waitFor { MessageSentEvent(42) in events }

        val older = messages.insert(LocalMessage(boxId = 2, date = 1000, text = "first"))
        // Two sent messages; the one dated 2000 is the latest.
        val last = messages.insert(LocalMessage(boxId = 2, date = 2000, text = "second"))
        val delivered = Intent("com.melririx.message.SMS_DELIVERED").putExtra("message_uri", outbox.toString())
        // The first delivered report comes while delivery reports are still off.
        app.sendBroadcast(delivered)
        waitFor { true }
        // With the setting off, no delivery event is posted.
        assertTrue(MessageDeliveryEvent(last) !in events)

        // Turns on delivery reports together with their toast and their vibration.
        listOf(R.string.pref_deliveryreport, R.string.pref_deliveryreport_toast, R.string.pref_deliveryreport_vibration)
            .forEach { koin<CacheManager>().put(app.getString(it), true) }
        app.sendBroadcast(delivered)
        waitFor { MessageDeliveryEvent(last) in events }

        // Only the latest sent message is marked delivered; the older one stays untouched.
        assertEquals(listOf(false, true), listOf(messages.get(older)!!.delivered, messages.get(last)!!.delivered))
        waitFor { ShadowToast.getTextOfLatestToast() == "Message delivered" }
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
        // The delivery vibration lasts 500 ms.
        assertEquals(500L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    fun sentMmsIsLinkedToTheMessageCachedAsLastMmsId() {
        // Takes the first id, so the sent row in outbox box 4 gets id 2.
        mms { put("thread_id", 1) }
        val sent = mms { put("thread_id", 1); put("msg_box", 4) }
        val local = messages.insert(LocalMessage(type = "mms", boxId = 2))
        // The local message id is cached so the receiver knows which message the sent MMS belongs
        // to.
        koin<CacheManager>().put("lastMMSID", local)
        val file = File.createTempFile("mms", ".pdu")

        app.sendBroadcast(Intent("com.klinker.android.messaging.MMS_SENT").putExtra("content_uri", sent.toString()).putExtra("file_path", file.path))

        // The receiver links the provider id 2 to the cached message and marks it sent.
        waitFor { messages.get(local)!!.let { it.mmsId == 2L && it.status == 1 } }
    }

    @Test
    fun dismissingANotificationMarksItsThreadSeen() {
        listOf(7L, 8L).forEach { thread ->
            conversations.save(Conversation(id = thread, unreadCount = 3))
            messages.insert(LocalMessage(threadId = thread))
        }

        // An explicit broadcast to the receiver, with the thread id given as a Long.
        app.sendBroadcast(Intent(app, NotificationDeleteBroadcastReceiver::class.java).putExtra("intent_extra_messages_threadid", 7L))

        waitFor { conversations.get(7)!!.unreadCount == 0 }
        // Rows are sorted by thread, so thread 7's message comes first and is the only one marked
        // read.
        assertEquals(listOf(true, false), messages.list("SELECT * FROM Message ORDER BY threadId").map { it.read })
        // The other thread keeps its unread count.
        assertEquals(3, conversations.get(8)!!.unreadCount)
    }
}
