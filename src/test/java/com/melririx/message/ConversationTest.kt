/*
 * Drives the conversation screens end to end: composing to new recipients, showing and sending in
 * a thread, incoming messages, pictures sent as MMS, per-thread settings, and the floating reply
 * popup. Each test stores its messages through DBHelper with thread, opens a screen with launch,
 * and then acts through views and waitFor. Sending is checked on the shadow SmsManager, and the
 * sent and delivery PendingIntents it captured are fired by hand to play the carrier's reports.
 * The activity field is set by each test, and every view helper reads from it.
 */
package com.melririx.message

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.MediaStore
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melririx.message.model.LocalMessage
import com.melririx.message.utils.CacheManager
import com.melririx.message.utils.DBHelper
import com.melririx.message.view.MainActivity
import com.melririx.message.view.floatingActivity.FloatingActivity
import com.melririx.message.view.thread.ThreadContainerActivity
import com.melririx.message.view.thread.threadDetail.ThreadAdapter
import com.melririx.message.widget.materialchips.ChipsInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.io.File

class ConversationTest : AppTest() {

    /**
     * Set by every test before a helper uses it; find and messages read from whichever activity it
     * holds.
     */
    private lateinit var activity: Activity
    /**
     * Shadow of the default SmsManager; it keeps only the parameters of the most recent send of
     * each kind.
     */
    private val sms get() = shadowOf(SmsManager.getDefault())
    /**
     * Empty when the list or its ThreadAdapter is not there yet, so waitFor conditions on it
     * simply fail until it is.
     */
    private val messages get() = (activity.findViewById<RecyclerView>(R.id.rv_messages)?.adapter as? ThreadAdapter)?.items.orEmpty().map { it as LocalMessage }
    private fun <T : View> find(id: Int) = activity.findViewById<T>(id)!!
    /**
     * After the click, one 20 ms looper step lets posted work run.
     */
    private fun click(id: Int) = find<View>(id).performClick().also { waitFor { true } }
    private fun type(text: String) = find<EditText>(R.id.et_textbox).setText(text)
    /**
     * Keys are resource strings, resolved here to the text CacheManager stores them under.
     */
    private fun pref(key: Int, value: Any) = koin<CacheManager>().put(app.getString(key), value)

    @Before
    fun phone() {
        ready()
        // Cleared so that a test's first assertion on the last send sees only its own sends.
        sms.clearLastSentMultipartTextMessageParams()
    }

    /** A stored conversation with Ann, one message a minute. */
    private fun thread(vararg texts: String): Long {
        // Returns the conversation id reported by the last addToConversation call.
        val db = koin<DBHelper>()
        var id = 0L
        texts.forEachIndexed { i, text ->
            val message = LocalMessage(address = "+15550001", text = text, date = 60_000L * (i + 1), boxId = if (i % 2 == 0) 1 else 2, read = true)
            // The insert reports the new id through the callback; only then is the message added
            // to its conversation.
            db.insertMessage(message, null) { message.id = it; id = db.addToConversation(message).id }
            // Waits per message, so every insert finishes before the next, a minute later in date
            // (60 000, 120 000 ms, …), starts.
            waitFor { id != 0L }
        }
        return id
    }

    private fun openThread(id: Long) {
        // Opens the thread by its conversation id under the thread_id extra.
        activity = launch(ThreadContainerActivity::class.java, Intent(app, ThreadContainerActivity::class.java).putExtra("thread_id", id))
        waitFor { activity.findViewById<RecyclerView>(R.id.rv_messages)?.adapter != null }
    }

    @Test
    fun newConversationPicksContactsOrATypedNumberAndSends() {
        // Two contacts whose names both contain "an" when case is ignored, but only Ann's starts
        // with it.
        listOf("Ann" to "+15550001", "Bob" to "+15550002").forEach { (name, number) ->
            app.contentResolver.insert(Uri.parse("content://com.android.contacts/data"), ContentValues().apply { put("display_name", name); put("data1", number) })
        }
        activity = launch(MainActivity::class.java)
        waitFor { activity.findViewById<View>(R.id.fab) != null }
        click(R.id.fab)
        val chips = find<ChipsInput>(R.id.chipinput_recipients)
        waitFor { chips.filterableListView.filterableAdapter != null }
        // Typing into the chip field filters the suggestions below it.
        chips.editText.setText("an")
        waitFor { chips.filterableListView.childCount == 2 }
        fun entries() = (0 until chips.filterableListView.childCount).map { chips.filterableListView.getChildAt(it).findViewById<TextView>(android.R.id.text1)!! }
        // The typed text itself is offered first, then the matching contact.
        assertEquals(listOf("an", "Ann"), entries().map { it.text.toString() })
        (entries()[1].parent as View).performClick()
        // Tapping a row turns it into a chip; Ann's chip carries her contact name as its label.
        assertEquals("Ann", chips.selectedChipList.single().label)
        assertEquals(View.VISIBLE, find<View>(R.id.input_layout).visibility)

        // A number with no matching contact yields just one row, the number itself.
        chips.editText.setText("+15550009")
        waitFor { entries().size == 1 }
        (entries()[0].parent as View).performClick()
        chips.editText.setText("Bob")
        // For "Bob", row 0 is the typed text and row 1 is Bob's contact, which is the row tapped
        // next.
        waitFor { entries().size == 2 }
        (entries()[1].parent as View).performClick()
        // A tap on Bob's chip removes him again.
        (chips.getChildAt(0) as ViewGroup).getChildAt(2).performClick()
        type("Hello")
        click(R.id.iv_send)
        // Sending opens the conversation, passing a positive thread id.
        waitFor { shadowOf(activity).nextStartedActivity?.also { assertTrue(it.getLongExtra("thread_id", 0) > 0) } != null }
        // The recorded send is the last one made: to the typed number, as a single part.
        assertEquals("+15550009" to listOf("Hello"), sms.lastSentMultipartTextMessageParams.let { it.destinationAddress to it.parts })
        assertEquals("Hello", koin<DBHelper>().getMessageDao().getLastSent()!!.text)
        // The sent report comes while no conversation screen shows the message.
        sms.lastSentMultipartTextMessageParams.sentIntents[0].send()
        // Status 1 is what the sent report writes, even though no thread screen is open.
        waitFor { koin<DBHelper>().getMessageDao().getLastSent()!!.status == 1 }
    }

    @Test
    fun conversationShowsMessagesAndSendsThroughSentAndDelivered() {
        pref(R.string.pref_sendmode, "5")
        pref(R.string.pref_proximity, true)
        val sensors = app.getSystemService(SensorManager::class.java)
        // With a proximity sensor present, the thread screen can listen to it while the proximity
        // setting is on.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY))
        openThread(thread("one", "two", "three"))
        // Newest first in the adapter; with reverseLayout the newest sits at the bottom, next to
        // the input bar.
        assertEquals(listOf("three", "two", "one"), messages.map { it.text })
        val list = find<RecyclerView>(R.id.rv_messages)
        assertTrue((list.layoutManager as LinearLayoutManager).reverseLayout)
        // The input bar starts at or below the list's bottom edge, so it never covers messages.
        assertTrue(find<View>(R.id.input_layout).top >= list.bottom)

        click(R.id.iv_send)
        // Sending with an empty text box sends nothing at all.
        assertEquals(null, sms.lastSentMultipartTextMessageParams)
        // Switched on before sending, so the send also carries delivery intents.
        pref(R.string.pref_deliveryreport, true)
        type("four")
        click(R.id.iv_send)
        waitFor { messages.first().text == "four" }
        val params = sms.lastSentMultipartTextMessageParams
        // Firing the captured sent intent acts as the carrier's report and sets status 1.
        params.sentIntents[0].send()
        waitFor { messages.first().status == 1 }
        params.deliveryIntents[0].send()
        // The delivery intent marks the newest message as delivered.
        waitFor { messages.first().delivered }

        type("five")
        find<View>(R.id.iv_send).performClick()
        // While the send is still pending, a cancel button shows.
        assertEquals(View.VISIBLE, find<View>(R.id.iv_send_cancel).visibility)
        find<View>(R.id.iv_send_cancel).performClick()
        // 400 single steps move the looper on 8 s (400 × 20 ms), and the cancelled "five" must
        // still be absent after that.
        repeat(400) { waitFor { true } }
        assertEquals("four", messages.first().text)

        // Held to the ear after the screen came back, the phone calls the thread.
        controllers.last().pause().resume()
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY)).setValues(floatArrayOf(0f)).build())
        assertEquals(Intent.ACTION_CALL, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun incomingMessageShowsOnlyInItsOpenThread() {
        val id = thread("one")
        // This extra key takes the id as an Int, not the Long used under thread_id.
        activity = launch(ThreadContainerActivity::class.java, Intent(app, ThreadContainerActivity::class.java).putExtra("intent_extra_messages_threadid", id.toInt()))
        waitFor { activity.findViewById<RecyclerView>(R.id.rv_messages)?.adapter != null }
        app.sendOrderedBroadcast(Intent("android.provider.Telephony.SMS_DELIVER").putExtra("format", "3gpp")
            .putExtra("pdus", arrayOf<Any>(ReceiversTest.pdu("+15550003", "elsewhere"), ReceiversTest.pdu("+15550001", "here"))), null)
        waitFor { messages.size == 2 }
        // Only the matching sender's text joins the list; the other message stays out of this
        // thread.
        assertEquals(listOf("here", "one"), messages.map { it.text })
    }

    @Test
    fun pickedAndCapturedPicturesAreSentAsMms() {
        val pictures = (1..2).map { i ->
            File(app.cacheDir, "p$i.png").apply { outputStream().use { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
                .also { app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put("_data", it.path); put("date_added", i) }) }
        }
        openThread(thread("one"))
        fun pending() = (activity as ThreadContainerActivity).vm.pendingMedia
        click(R.id.iv_add)
        // The add button opens a media strip holding both stored pictures.
        waitFor { activity.findViewById<RecyclerView>(R.id.rv_media)?.childCount == 2 }
        find<RecyclerView>(R.id.rv_media).getChildAt(0).performClick()
        waitFor { activity.findViewById<View>(R.id.iv_send) != null }
        // The first tile is p2, the picture with the larger date_added.
        assertEquals(pictures[1].path, pending()!!.path)
        click(R.id.iv_send)
        waitFor { sms.lastSentMultimediaMessageParams != null }
        val sent = koin<DBHelper>().getMessageDao().getLastSent()!!
        // The sent row is typed "mms", and its id is cached under lastMMSID for the MMS-sent
        // receiver.
        assertEquals("mms" to sent.id, sent.type to koin<CacheManager>().get("lastMMSID", 0L))

        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        click(R.id.iv_add)
        click(R.id.iv_camera)
        val capture = shadowOf(activity).nextStartedActivityForResult
        // The capture intent names an output Uri for the camera to write the picture to.
        assertNotNull(capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))
        // The screen is recreated while the camera shows.
        activity = controllers.last().recreate().get() as Activity
        // The result arrives with no data, so the pending picture can only come from an output
        // location that outlived the recreate.
        shadowOf(activity).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null)
        // The captured picture is a .jpg, unlike the picked .png files.
        waitFor { pending()?.path?.endsWith(".jpg") == true }
        click(R.id.iv_add)
        // Back closes the reopened media panel, and the send button is there again.
        activity.onBackPressed()
        waitFor { activity.findViewById<View>(R.id.iv_send) != null }
    }

    @Test
    fun threadInfoStoresItsSettingsAndTheBubbleColour() {
        val id = thread("one", "two")
        openThread(id)
        // Tapping the title opens the thread info screen, whose title is the bare number.
        click(R.id.tv_title)
        assertEquals("+15550001", find<TextView>(R.id.tv_title).text.toString())
        click(R.id.sw_callbutton)
        click(R.id.sw_wakeonnotification)
        click(R.id.sw_notificationled)
        // Per-thread settings are stored under the preference key with the thread id appended; the
        // default given here is true.
        assertFalse(koin<CacheManager>().getBoolean(app.getString(R.string.pref_callbutton) + id, true))
        activity.onBackPressed()
        waitFor { messages.isNotEmpty() }
        // With the call button switched off, the thread screen hides its call icon.
        assertEquals(View.GONE, find<View>(R.id.iv_call).visibility)
        click(R.id.tv_title)
        assertFalse(find<android.widget.Switch>(R.id.sw_callbutton).isChecked)
        // One click each flipped the call and LED switches off and the wake switch on, so they
        // started in the opposite states.
        assertTrue(find<android.widget.Switch>(R.id.sw_wakeonnotification).isChecked)
        assertFalse(find<android.widget.Switch>(R.id.sw_notificationled).isChecked)

        click(R.id.btn_color)
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        // Depth-first search for the first GridLayout in the dialog's view tree; null if there is
        // none.
        fun grid(v: View): android.widget.GridLayout? = v as? android.widget.GridLayout
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { grid(g.getChildAt(it)) } }
        // The first swatch maps to the first entry of accent_colors.
        val swatch = grid(dialog.window!!.decorView)!!.getChildAt(0)
        swatch.performClick()
        activity.onBackPressed()
        waitFor { messages.isNotEmpty() && find<RecyclerView>(R.id.rv_messages).childCount == 2 }
        val bubble = find<RecyclerView>(R.id.rv_messages).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ll_bubble)!!
        // Bubble 0 is painted in the first accent colour picked above.
        assertEquals(app.resources.getIntArray(R.array.accent_colors)[0], (bubble.background as ColorDrawable).color)
    }

    @Test
    fun keyMetricRecordsItsEventAndCrashThrows() {
        openThread(thread("one"))
        click(R.id.btn_key_metric)
        // The last event recorded by b.f.a.c.b_2.j() after the tap.
        val event = b.f.a.c.b_2.j().events.last()
        // Its name and its b_4 values must match these exactly.
        assertEquals("Video Played" to mapOf("Category" to "Comedy", "Length" to 350), event.name to event.b_4.values)
        val crash = runCatching { find<View>(R.id.btn_crash).performClick() }.exceptionOrNull()
        // The click may wrap the thrown exception, so the innermost cause in the chain is the one
        // checked.
        assertEquals("This is a crash", generateSequence(crash) { it.cause }.last().message)
    }

    @Test
    fun popupShowsTheNotifiedThreadAndRepliesOrClosesWithoutOne() {
        val id = thread("one")
        // The popup takes the notified thread as an Int extra and lists its messages.
        activity = launch(FloatingActivity::class.java, Intent(app, FloatingActivity::class.java).putExtra("intent_extra_messages_threadid", id.toInt()))
        waitFor { activity.findViewById<RecyclerView>(R.id.rv_messages)?.adapter != null }
        assertEquals(listOf("one"), messages.map { it.text })
        type("Reply")
        click(R.id.iv_send)
        // A reply typed in the popup goes out as a single part.
        waitFor { sms.lastSentMultipartTextMessageParams?.parts == listOf("Reply") }

        // Launched without a thread extra, the popup finishes at once.
        assertTrue(launch(FloatingActivity::class.java).isFinishing)
    }
}
