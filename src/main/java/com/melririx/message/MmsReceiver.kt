package com.melririx.message

import android.content.Context
import android.content.Intent
import b.c.b.d.k_2
import com.melririx.message.utils.PreferenceHelper

class MmsReceiver : k_2() {

    override fun onReceive(context: Context?, intent: Intent?) {

        // do not allow any other app to receive this broadcast
        abortBroadcast()

        // Aborting only stops later receivers from getting the broadcast. The parent still handles
        // this message.
        super.onReceive(context, intent)

        PreferenceHelper.log(this, "MESSAGEEVENT: onReceive()")
    }
}
