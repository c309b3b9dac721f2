// Stand-in for Facebook Audience Network (not served): initialising does nothing, as no ad is ever loaded.
package com.facebook.ads

import android.content.Context

object AudienceNetworkAds {
    /**
     * Empty here; the real call starts the SDK.
     */
    fun initialize(context: Context) {}
}
