/*
 * Replaces the container's views with one new banner and starts loading it.
 */
package com.melririx.message.utils

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.facebook.ads.AdListener
import com.facebook.ads.AdView

/** Shows an Audience Network banner in the container; when none loads, [fallback] runs while the fragment's view exists. */
fun showBanner(container: ViewGroup, fragment: Fragment, unitId: String, fallback: () -> Unit) {
    val banner = AdView(container.context, unitId)
    // Clears earlier banners first, so repeated calls leave only this one.
    container.removeAllViews()
    container.addView(banner)
    banner.loadAd(object : AdListener {
        override fun onError(message: String) {
            // The check skips the fallback once the fragment's view is gone, since the error can
            // arrive later.
            if (fragment.view != null) fallback()
        }
    })
}
