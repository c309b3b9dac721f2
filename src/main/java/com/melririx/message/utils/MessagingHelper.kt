package com.melririx.message.utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.telephony.SmsMessage
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.melririx.message.NotificationDeleteBroadcastReceiver
import com.melririx.message.R
import com.melririx.message.data.Conversation
import com.melririx.message.model.LocalMessage
import com.melririx.message.view.MainActivity
import com.melririx.message.view.floatingActivity.FloatingActivity

class MessagingHelper(private val dbHelper: DBHelper, private val settings: SettingsManager) {

    /** Stores the SMS of a received broadcast's PDUs, one message a sender, posts each and notifies. */
    fun handleSmsReceived(context: Context, extras: Bundle?) {
        val pdus = extras?.get("pdus") as? Array<*> ?: return
        val format = extras.getString("format")
        val parts = pdus.map { SmsMessage.createFromPdu(it as ByteArray, format) }
        for ((address, texts) in parts.groupBy({ it.originatingAddress ?: "" }, { it.messageBody ?: "" })) {
            val message = LocalMessage(address = address, text = texts.joinToString(""))
            dbHelper.insertMessage(message, null) { id ->
                message.id = id
                MessageEventBus.post(message)
                dbHelper.processReceivedMessage(id, null) { showNotification(context, it) }
            }
        }
    }

    /**
     * Notifies the conversation's last message as its thread and global settings ask; a tap opens it,
     * dismissing it marks it seen.
     */
    fun showNotification(context: Context, thread: Conversation) {
        val id = thread.id
        val open = Intent(context, MainActivity::class.java).putExtra(EXTRA_THREAD_ID, id)
        val dismiss = Intent(context, NotificationDeleteBroadcastReceiver::class.java).putExtra(EXTRA_THREAD_ID, id)
        val builder = NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(thread.title)
            .setContentText(if (settings.isShowSummary(id)) thread.body else context.getString(R.string.new_message))
            .setAutoCancel(true)
            .setSound(settings.getRingtoneUri())
            .setContentIntent(PendingIntent.getActivity(context, id.toInt(), open, PendingIntent.FLAG_UPDATE_CURRENT))
            .setDeleteIntent(PendingIntent.getBroadcast(context, id.toInt(), dismiss, PendingIntent.FLAG_UPDATE_CURRENT))
        if (settings.isPopupEnabled()) {
            val popup = Intent(context, FloatingActivity::class.java).putExtra(EXTRA_THREAD_ID, id.toInt())
            builder.addAction(0, context.getString(R.string.reply), PendingIntent.getActivity(context, id.toInt(), popup, PendingIntent.FLAG_UPDATE_CURRENT))
        }
        if (settings.isLedEnabled(id) && settings.isLedEnabled()) {
            builder.setLights(settings.getCacheManager().get("messages_led_color", Color.GREEN), 1000, 1000)
        }
        if (settings.isVibrationEnabled(id)) {
            val pattern = longArrayOf(0, 300, 200, 300)
            // From Android 8 a notification's own pattern is ignored for its channel's, which does not vibrate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createWaveform(pattern, -1))
            } else {
                builder.setVibrate(pattern)
            }
        }
        if (settings.isWakeOnNotification(id)) {
            @Suppress("DEPRECATION")
            (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "message:notification")
                .acquire(3000)
        }
        NotificationManagerCompat.from(context).notify(id.toInt(), builder.build())
    }

    companion object {
        const val EXTRA_THREAD_ID = "intent_extra_messages_threadid"
    }
}
