/*
 * Keeps subscribers in order and calls each one with every fired event. fireEventOnUiThread posts
 * that same delivery to the main looper. The copy-on-write list lets a subscriber unsubscribe
 * while an event is being delivered.
 */
package com.elberex.core.events

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Inject
import javax.inject.Singleton

/** App-wide events: subscribers get every fired event on the thread that fires it. */
@Singleton
class AppEventBus @Inject constructor() {

    fun interface Subscriber {
        fun onEvent(event: Any)
    }

    private val subscribers = CopyOnWriteArrayList<Subscriber>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun subscribe(subscriber: Subscriber) {
        // Subscribing the same subscriber twice still delivers once.
        subscribers.addIfAbsent(subscriber)
    }

    fun unsubscribe(subscriber: Subscriber) {
        subscribers.remove(subscriber)
    }

    fun fireEvent(event: Any) {
        subscribers.forEach { it.onEvent(event) }
    }

    fun fireEventOnUiThread(event: Any) {
        mainHandler.post { fireEvent(event) }
    }
}
