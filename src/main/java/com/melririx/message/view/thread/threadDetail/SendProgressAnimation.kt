/*
 * Moves a ProgressBar's value linearly with the animation's interpolated time.
 */
package com.melririx.message.view.thread.threadDetail

import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ProgressBar

/** Fills the progress ring from one value to another over the animation's duration. */
class SendProgressAnimation(private val progressBar: ProgressBar, private val from: Float, private val to: Float) : Animation() {
    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
        // Example: from 0 to 10 at interpolatedTime 0.55 gives 5.5, which toInt cuts to 5.
        progressBar.progress = (from + (to - from) * interpolatedTime).toInt()
    }
}
