/*
 * A main-looper Handler that runs stored lambdas against a weakly held target, chosen by message
 * code, so queued work does not keep the target alive. Each code maps to one lambda: posting again
 * with the same code replaces it. cleanup removes queued messages and all stored lambdas.
 */
package com.cybevio.player.utils

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

class SafeHandler<T>(target: T) : Handler(Looper.getMainLooper()) where T : Any {
    
    private val targetRef = WeakReference(target)
    /**
     * The concurrent map lets other threads post while the main thread reads.
     */
    private val callbacks = ConcurrentHashMap<Int, (T) -> Unit>()

    // Runs the callback only while the weakly held target is still alive; otherwise drops it
    override fun handleMessage(msg: Message) {
        val target = targetRef.get()
        val callback = callbacks[msg.what]
        if (target != null && callback != null) {
            callback(target)
        } else {
            callbacks.remove(msg.what)
        }
    }

    fun post(what: Int, callback: (T) -> Unit) {
        // The lambda stays stored after it runs.
        callbacks[what] = callback
        sendEmptyMessage(what)
    }

    fun postDelayed(what: Int, delayMs: Long, callback: (T) -> Unit) {
        callbacks[what] = callback
        sendEmptyMessageDelayed(what, delayMs)
    }

    fun cleanup() {
        removeCallbacksAndMessages(null)
        callbacks.clear()
    }
}
