/*
 * Reacts to a delivery report for a sent SMS. Only when delivery reports are enabled, it marks the
 * stored last sent message as delivered and posts its id on the event bus, then shows a toast and
 * vibrates if each one's own preference is set; both preferences default to false. Settings and
 * database come from Koin, so Koin must be started before a report arrives.
 */
package com.melririx.message

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.melririx.message.data.MessageDeliveryEvent
import com.melririx.message.utils.DBHelper
import com.melririx.message.utils.MessageEventBus
import com.melririx.message.utils.PreferenceHelper
import com.melririx.message.utils.SettingsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

class DeliveredReceiver : com.klinker.android.send_message.DeliveredReceiver(), KoinComponent {

    /**
     * Settings Manager for handling user preferences
     */
    private val settings: SettingsManager by inject()

    /**
     * Database Manager for handling the database
     */
    private val dbHelper: DBHelper by inject()

    /**
     * The messageId argument is not used; the message that gets marked is whatever
     * getLastSentMessage returns.
     */
    override fun onMessageStatusUpdated(context: Context, intent: Intent, messageId: Int) {
        PreferenceHelper.log(this, "MESSAGEEVENT: DeliveredReceiver::onMessageStatusUpdated()")

        if (settings.isDeliveryReportEnabled()) {
            // The message arrives through a callback, and a null result skips both the update and
            // the event.
            dbHelper.getLastSentMessage { message ->
                if (message != null) {
                    dbHelper.setDelivered(message, true)
                    MessageEventBus.post(MessageDeliveryEvent(message.id))
                }
            }
            if (settings.preferences.getBoolean(settings.context.getString(R.string.pref_deliveryreport_toast), false)) {
                // A toast must be shown on the main thread, so it is dispatched to
                // Dispatchers.Main, and any exception from it is dropped.
                GlobalScope.launch(Dispatchers.Main) {
                    try {
                        Toast.makeText(context, context.resources.getString(R.string.message_delivered), Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                    }
                }
            }
            if (settings.preferences.getBoolean(settings.context.getString(R.string.pref_deliveryreport_vibration), false)) {
                val appVibrator: Vibrator? = ContextCompat.getSystemService(context, Vibrator::class.java)
                // API 26 and up use a VibrationEffect, older versions the millisecond overload;
                // both vibrate for 500 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    appVibrator!!.vibrate(VibrationEffect.createOneShot(500L, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    appVibrator!!.vibrate(500);
                }
            }
        }
    }
}
