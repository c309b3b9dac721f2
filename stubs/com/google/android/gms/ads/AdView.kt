// Stand-in for Google Mobile Ads (not served): an empty banner that loads nothing.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Empty here; Google's AdView requests and shows a banner.
     */
    fun loadAd(request: AdRequest) {}
}
