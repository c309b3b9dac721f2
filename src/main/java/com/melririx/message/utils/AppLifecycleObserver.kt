/*
 * Tracks whether the observed lifecycle is between start and stop. Only these callbacks can change
 * the flag.
 */
package com.melririx.message.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class AppLifecycleObserver: LifecycleObserver {

    /**
     * This is false until the first ON_START arrives.
     */
    var isInForeground: Boolean = false
        private set

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        isInForeground = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        isInForeground = true
    }
}
