/*
 * Keeps at most one pre-built handoff WebView, made with the application context and loaded ahead
 * of a ring, so the call screen can show the page without building it. Prewarm and discard run on
 * the main thread.
 */
package com.ralretix.ownerapp.sip

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView

/**
 * Keeps one pre-warmed handoff WebView for the ring screen.
 */
@SuppressLint("StaticFieldLeak")
object HandoffWebViewHolder {
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile
    private var warm: WebView? = null

    fun prewarm(context: Context) {
        val appContext = context.applicationContext
        runOnMain {
            if (warm != null) return@runOnMain
            val view = WebView(appContext).also { fresh ->
                HandoffWebViewConfig.configure(fresh, appContext)
                fresh.loadUrl(HandoffWebViewConfig.handoffUrl())
            }
            warm = view
        }
    }

    /**
     * Hands out the warm view without clearing it, so it stays warm for later rings. Because of
     * this, release keeps it alive instead of destroying it.
     */
    fun acquire(): WebView? {
        val view = warm ?: return null
        detachFromParent(view)
        return view
    }

    fun discard(view: WebView) {
        runOnMain {
            if (warm === view) {
                warm = null
            }
            detachFromParent(view)
            view.destroy()
        }
    }

    fun release(view: WebView) {
        detachFromParent(view)
        if (warm !== view) {
            view.destroy()
        }
    }

    private fun detachFromParent(view: WebView) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    /**
     * Runs inline on the main thread and otherwise posts to it, since WebViews must be created and
     * destroyed on that thread.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }
}
