// Stand-in for the MoPub banner view (not served): an empty view that never loads an ad.
package com.mopub.mobileads

import android.content.Context
import android.widget.FrameLayout

class MoPubView(context: Context) : FrameLayout(context) {
    enum class MoPubAdSize { HEIGHT_50 }

    private var adUnitId: String? = null
    private var adSize: MoPubAdSize? = null

    fun setAdUnitId(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun setAdSize(adSize: MoPubAdSize) {
        this.adSize = adSize
    }

    /**
     * Does nothing here, while the real MoPubView requests and shows an ad.
     */
    fun loadAd() {}

    fun destroy() {
        removeAllViews()
    }
}
