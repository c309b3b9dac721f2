package com.melririx.message

import android.content.Context
import android.content.Intent
import b.j.a.a.g_2
import com.melririx.message.data.MessageSentEvent
import com.melririx.message.utils.MessageEvents
import com.melririx.message.utils.PreferenceHelper

class SentReceiver : g_2() {
    override fun a(context: Context, intent: Intent, status: Int) {
        PreferenceHelper.d(this, "MESSAGEEVENT: onMessageStatusUpdated()")
        val messageUri: String? = intent.getStringExtra("message_uri")
        // Null when the extra is absent.
        val sentEvent: MessageSentEvent? = intent.getParcelableExtra("com.klinker.android.send_message.SENT_SMS_BUNDLE")

        // An event is posted only when a parcelled MessageSentEvent was attached.
        sentEvent?.let { MessageEvents.messageSent(it) }
    }

    override fun b(internalContext: Context?, intent: Intent?, result: Int) {
        // The superclass handling runs before the log line.
        super.b(internalContext, intent, result)
        PreferenceHelper.d(this, "MESSAGEEVENT: updateInInternalDatabase()")
    }
}
