/*
 * Reacts to a broadcast that carries a thread id by asking both the message DAO and the
 * conversation DAO to change visibility for that thread, off the main thread in a coroutine.
 */
package com.melririx.message

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.melririx.message.utils.DBHelper
import com.melririx.message.utils.PreferenceHelper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

class NotificationDeleteBroadcastReceiver : BroadcastReceiver(), KoinComponent {

    private val dbHelper: DBHelper by inject()

    override fun onReceive(context: Context, intent: Intent) {
        PreferenceHelper.log(this, "NotificationDeleteBroadcastReceiver: onReceive()")
        // If the extra is missing, the thread id is 0, and 0 is still passed to both DAO calls.
        val threadId: Long = intent.getLongExtra("intent_extra_messages_threadid", 0)
        // update the visibility of the thread's conversation and messages in a coroutine
        GlobalScope.launch {
            // The message update finishes before the conversation update starts, because both run
            // in order inside the same coroutine.
            dbHelper.getMessageDao().changeConversationVisibility(threadId)
            dbHelper.getDatabase().getConversationDao().changeVisibility(threadId)
        }
    }
}
