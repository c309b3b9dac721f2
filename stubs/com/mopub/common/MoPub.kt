// Stand-in for the MoPub ads SDK (not served): it loads no ads; initialisation only reports that it finished.
package com.mopub.common

import android.content.Context
import com.mopub.common.logging.MoPubLog

interface SdkInitializationListener {
    fun onInitializationFinished()
}

class SdkConfiguration private constructor(val adUnitId: String) {
    class Builder(private val adUnitId: String) {
        fun withLogLevel(level: MoPubLog.LogLevel) = this
        fun withLegitimateInterestAllowed(allowed: Boolean) = this
        fun build() = SdkConfiguration(adUnitId)
    }
}

object MoPub {
    fun initializeSdk(context: Context, configuration: SdkConfiguration, listener: SdkInitializationListener?) {
        // Only reports finishing at once, where real MoPub initialises asynchronously first.
        listener?.onInitializationFinished()
    }
}
