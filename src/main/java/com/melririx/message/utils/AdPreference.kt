/*
 * A settings-screen preference that, each time it is bound, looks for an AdView in its layout and
 * starts an ad request.
 */
package com.melririx.message.utils

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.preference.Preference
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.melririx.message.R
import androidx.preference.PreferenceViewHolder

/**
 * A Preference that displays an ad.
 */
class AdPreference : Preference {
    constructor(context: Context) : super(context)

    /**
     * The suppression lets this override the binding hook, which is marked as restricted.
     */
    @SuppressLint("RestrictedApi")
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // If the bound layout has no view with this id, the result is null and no ad is loaded.
        val adView = holder.itemView?.findViewById<View>(R.id.adView) as AdView?
        if (adView != null) {
            // A new request is built on every bind, so each rebind loads a fresh ad.
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }
    }

    /**
     * These constructors let the preference be inflated from preference XML with attributes and
     * styles.
     */
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr)
    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attributeSet, defStyleAttr, defStyleRes)
}
