/*
 * Exercises MainActivity's conversation list against a seeded message store with two threads:
 * +15550001, whose last message is the unread "Are you there?", and +15550002, whose last message
 * is the sent "Sure". Each test opens the activity through open and acts through clicks, long
 * clicks and search text. It then checks the adapter's Conversation items, the title, and the
 * app's DBHelper and CacheManager taken from Koin. Popup menu items are reached through
 * WindowManagerGlobal. Incoming texts arrive through deliver as an SMS_DELIVER broadcast, the way
 * the phone hands them to the default SMS app.
 */
package com.melririx.message

import android.app.Activity
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.provider.BlockedNumberContract
import android.provider.ContactsContract
import android.view.View
import android.view.WindowManagerGlobal
import android.view.inputmethod.InputMethodManager
import android.widget.ListView
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.melririx.message.data.Conversation
import com.melririx.message.utils.CacheManager
import com.melririx.message.utils.DBHelper
import com.melririx.message.view.MainActivity
import com.melririx.message.view.settings.SettingsContainerActivity
import com.melririx.message.view.thread.ThreadContainerActivity
import com.melririx.message.view.threads.ConversationsAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ThreadsTest : AppTest() {

    private lateinit var activity: MainActivity
    /**
     * These are getters rather than stored values, so every read finds the views and adapter
     * current at that moment, for example after navigating back from the blocked list.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.rv_threads)!!
    private val adapter get() = list.adapter as ConversationsAdapter
    private val rows get() = adapter.items.map { it as Conversation }
    private val title get() = activity.findViewById<TextView>(R.id.tv_title)!!.text.toString()

    @Before
    fun phoneWithConversations() {
        ready()
        // type = 2 is the sent box in PhoneProvider's BOXES; the assertions expect only the read =
        // false messages to count as unread, giving +15550001 two and +15550002 one.
        sms("+15550001", "Hi Ann", 1000, type = 2)
        sms("+15550001", "Hello", 2000, read = false)
        sms("+15550001", "Are you there?", 3000, read = false)
        sms("+15550002", "Lunch?", 4000, read = false)
        sms("+15550002", "Sure", 5000, type = 2)
    }

    private fun open(intent: Intent? = null) {
        activity = launch(MainActivity::class.java, intent)
        // Waiting until childCount equals rows.size means every conversation has a laid-out row,
        // so row(index) finds its holder instead of failing on !!.
        waitFor { list.adapter != null && list.childCount == rows.size }
    }

    private fun click(view: View) {
        view.performClick()
        waitFor { true }
    }

    private fun row(index: Int) = list.findViewHolderForAdapterPosition(index)!!.itemView

    /** Picks an item of the popup menu that is showing. */
    private fun pickMenuItem(index: Int) {
        val windows = WindowManagerGlobal.getInstance()
        // The last root view is the newest window, which is the popup opened by the preceding
        // click; find then searches it depth first for its ListView.
        val popup = windows.viewRootNames.map { windows.getRootView(it) }.last()
        fun find(view: View): ListView? = view as? ListView ?: (view as? android.view.ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) }
        }
        val menu = find(popup)!!
        menu.performItemClick(menu.getChildAt(index), index, index.toLong())
        waitFor { true }
    }

    @Test
    fun listShowsTheStoresConversationsNewestFirstAndOpensOne() {
        open()
        // Rows are ordered newest first by last message: "Sure" at 5000 comes before "Are you
        // there?" at 3000, with 1 and 2 unread.
        assertEquals(listOf("Sure" to 1, "Are you there?" to 2), rows.map { it.body to it.unreadCount })
        assertEquals("2", row(1).findViewById<TextView>(R.id.tv_unread)!!.text)
        assertTrue(koin<CacheManager>().getBoolean("messages_sync_complete", false))
        assertEquals("Sure" to 1, koin<DBHelper>().getMessageDao().getLastSent()!!.let { it.text to it.status })

        click(row(1))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ThreadContainerActivity::class.java.name, started.component!!.className)
        assertEquals(rows[1].id, started.getLongExtra("thread_id", 0))
        // Opening the thread is what marks it read; the wait passes once the list hides that row's
        // unread badge.
        launch(ThreadContainerActivity::class.java, started)
        waitFor { row(1).findViewById<View>(R.id.tv_unread)!!.visibility == View.GONE }
    }

    @Test
    fun searchFiltersAndClosingRestoresListAndTitle() {
        open()
        click(activity.findViewById(R.id.iv_search)!!)
        val search = activity.findViewById<TextView>(R.id.et_search)!!
        assertTrue(search.isFocused && shadowOf(app.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
        // Upper-case "SURE" still finds "Sure", so the filter ignores case.
        search.text = "SURE"
        waitFor { rows.size == 1 }
        assertEquals("+15550002", rows.single().targetMsisdn)
        search.text = ""
        waitFor { rows.size == 2 }

        search.text = "there"
        waitFor { rows.size == 1 }
        // Closing while filtered restores both rows and the title at once, with no wait.
        click(activity.findViewById(R.id.iv_close)!!)
        assertEquals(2, rows.size)
        assertEquals("Messages", title)
    }

    @Test
    fun selectionDeletesAndMarksAsRead() {
        open()
        row(1).performLongClick()
        // Once the long click has started selection, a plain click adds a row instead of opening
        // it.
        click(row(0))
        assertEquals("Selected: 2", title)
        click(activity.findViewById(R.id.iv_markasread)!!)
        // Marking as read also ends the selection, which puts the title back to "Messages".
        waitFor { rows.all { it.unreadCount == 0 } && title == "Messages" }

        row(0).performLongClick()
        click(activity.findViewById(R.id.iv_delete)!!)
        waitFor { rows.size == 1 }
        assertEquals("Are you there?", rows.single().body)
        assertEquals(null, koin<DBHelper>().getDatabase().getConversationDao().get(4))
    }

    @Test
    fun overflowMenuOpensBlockedListAndSettingsWhichCanRestartTheApp() {
        open()
        click(activity.findViewById(R.id.iv_more)!!)
        pickMenuItem(0)
        val nav = activity.findNavController(R.id.nav_host_fragment)
        assertEquals(R.id.blockedThreadsFragment, nav.currentDestination!!.id)
        activity.onBackPressed()
        waitFor { list.adapter != null }

        click(activity.findViewById(R.id.iv_more)!!)
        pickMenuItem(1)
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SettingsContainerActivity::class.java.name, settings.intent.component!!.className)
        // The flag is set before the result arrives, so handling the result restarts MainActivity
        // and finishes this one. Reading it with default true then proves the flag was written
        // back as false rather than removed.
        koin<CacheManager>().put("KEY_SHOULD_RECREATE", true)
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        assertFalse(koin<CacheManager>().getBoolean("KEY_SHOULD_RECREATE", true))
    }

    @Test
    fun incomingSmsUpdatesTheOpenListAndANotificationTapOpensItsThread() {
        // Nina's contact gives +15550009 a title; +15550007 is blocked, so its "Spam" is kept off
        // this list.
        app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply { put("display_name", "Nina"); put("data1", "+15550009") })
        block("+15550007")
        open()
        val shown = adapter
        deliver("+15550001" to "Still there", "+15550009" to "New here", "+15550007" to "Spam")
        waitFor { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size == 3 && rows.any { it.body == "Still there" } }
        assertEquals(3, rows.size)
        // The same adapter instance stays attached, so the new rows arrive as updates. +15550001
        // now has 2 + 1 = 3 unread, and the list has 2 + 1 = 3 rows, because the blocked text adds
        // none.
        assertSame(shown, adapter)
        assertEquals(3, rows.first { it.targetMsisdn == "+15550001" }.unreadCount)
        assertEquals("Nina" to "New here", rows.first { it.targetMsisdn == "+15550009" }.let { it.title to it.body })

        val thread = rows.first { it.targetMsisdn == "+15550002" }.id
        // A launch carrying the thread id extra forwards to the thread screen with that id as
        // thread_id and clears the thread's unread count in the app's database.
        open(Intent(app, MainActivity::class.java).putExtra("intent_extra_messages_threadid", thread))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(thread, started.getLongExtra("thread_id", 0))
        waitFor { koin<DBHelper>().getDatabase().getConversationDao().get(thread)!!.unreadCount == 0 }
    }

    @Test
    fun blockedListShowsOnlyBlockedThreadsWithTheListsActions() {
        // +15550006 is blocked but has no messages yet, so the blocked list starts with two rows.
        listOf("+15550007", "+15550008", "+15550006").forEach { block(it) }
        sms("+15550007", "Spam one", 6000, read = false)
        sms("+15550008", "Spam two", 7000, read = false)
        open()
        assertEquals(listOf("Sure", "Are you there?"), rows.map { it.body })
        activity.findNavController(R.id.nav_host_fragment).navigate(R.id.action_threadsFragment_to_blockedThreadsFragment)
        waitFor { title == "Blocked" && list.childCount == 2 }
        assertEquals(listOf("Spam two", "Spam one"), rows.map { it.body })

        // "Not spam" goes to the main list, so only "Spam three" joins this one; the ten extra
        // passes let any late update land before the exact order is checked.
        deliver("+15550001" to "Not spam", "+15550006" to "Spam three")
        waitFor { rows.any { it.body == "Spam three" } }
        repeat(10) { waitFor { true } }
        assertEquals(listOf("Spam three", "Spam two", "Spam one"), rows.map { it.body })
        deliver("+15550007" to "Spam again")
        // The wait expects the new text at position 2, in the existing row of +15550007's thread.
        waitFor { row(2).findViewById<TextView>(R.id.tv_body)!!.text == "Spam again" }

        row(0).performLongClick()
        waitFor { title == "Selected: 1" }
        click(activity.findViewById(R.id.iv_markasread)!!)
        val conversations = koin<DBHelper>().getDatabase().getConversationDao()
        // Both the row and the stored conversation must show 0 unread, and the selection must have
        // ended.
        waitFor { rows[0].unreadCount == 0 && conversations.get(rows[0].id)!!.unreadCount == 0 && title == "Blocked" }

        click(activity.findViewById(R.id.iv_search)!!)
        activity.findViewById<TextView>(R.id.et_search)!!.text = "two"
        waitFor { rows.map { it.body } == listOf("Spam two") }
        click(activity.findViewById(R.id.iv_close)!!)
        assertEquals(3, rows.size)

        // The id is read before deleting, because rows[2] is gone afterwards.
        val deleted = rows[2].id
        row(2).performLongClick()
        click(activity.findViewById(R.id.iv_delete)!!)
        waitFor { rows.size == 2 && conversations.get(deleted) == null }
    }

    private fun block(number: String) =
        app.contentResolver.insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, ContentValues().apply { put("original_number", number) })

    /**
     * Sends one PDU per message, each built by ReceiversTest.pdu, in a single ordered broadcast
     * that requires no receiver permission.
     */
    private fun deliver(vararg messages: Pair<String, String>) = app.sendOrderedBroadcast(Intent("android.provider.Telephony.SMS_DELIVER")
        .putExtra("format", "3gpp").putExtra("pdus", messages.map { (from, text) -> ReceiversTest.pdu(from, text) }.toTypedArray<Any>()), null)
}
