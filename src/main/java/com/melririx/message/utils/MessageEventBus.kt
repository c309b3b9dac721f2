package com.melririx.message.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

/** Hands every posted event to the registered listeners on the main thread. */
object MessageEventBus {

    private val listeners = CopyOnWriteArraySet<(Any) -> Unit>()

    fun register(listener: (Any) -> Unit) = listeners.add(listener)

    fun unregister(listener: (Any) -> Unit) = listeners.remove(listener)

    fun post(event: Any) {
        Handler(Looper.getMainLooper()).post { listeners.forEach { it(event) } }
    }
}
