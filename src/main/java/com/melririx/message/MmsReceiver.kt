package com.melririx.message

import android.content.Context
import android.content.Intent
import com.android.mms.transaction.PushReceiver
import com.melririx.message.utils.PreferenceHelper

class MmsReceiver : PushReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        // do not allow any other app to receive this broadcast
        abortBroadcast()

        // Aborting only stops later receivers from getting the broadcast. The parent still handles
        // this message.
        super.onReceive(context, intent)

        PreferenceHelper.log(this, "MESSAGEEVENT: onReceive()")
    }
}
