// Stand-in for Facebook's ad analytics logger (not served): events are only written to the log.
package com.facebook.appevents

import android.content.Context
import android.util.Log

class AppEventsLogger private constructor() {
    /**
     * Only writes to Logcat; Facebook's logger sends events to Facebook.
     */
    fun logEvent(name: String) {
        Log.d("AppEventsLogger", name)
    }

    companion object {
        fun newLogger(context: Context) = AppEventsLogger()
    }
}
