package com.melririx.message.utils

import h.p.h_2
import h.p.l_2
import h.p.t

class AppLifecycleObserver: l_2 {

    /**
     * False until the first ON_START event arrives.
     */
    var isInForeground: Boolean = false
        private set

    @t(h_2.a.ON_STOP)
    fun onEnterBackground() {
        isInForeground = false
    }

    @t(h_2.a.ON_START)
    fun onEnterForeground() {
        isInForeground = true
    }
}
