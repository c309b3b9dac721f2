// Stand-in for the Audience Network banner (not served): an empty view that never fills and says so.
package com.facebook.ads

import android.content.Context
import android.widget.FrameLayout

interface AdListener {
    fun onError(message: String)
}

class AdView(context: Context, val placementId: String) : FrameLayout(context) {
    /**
     * This always reports an error at once; Audience Network's AdView requests an ad over the
     * network.
     */
    fun loadAd(listener: AdListener) {
        listener.onError("No fill")
    }
}
