/*
 * Pushes call state from native code into whichever handoff WebView is attached, by posting
 * JavaScript onto that view's thread. Only one view is tracked at a time.
 */
package com.ralretix.ownerapp.sip

import android.webkit.WebView
import org.json.JSONObject

/** Bridges native call state into the handoff WebView. */
object HandoffWebHost {
    @Volatile
    private var webView: WebView? = null

    @Volatile
    private var webReady: Boolean = false

    fun attach(view: WebView) {
        webView = view
        webReady = false
        pushState()
    }

    /**
     * Ignores a view that is no longer the current one, so a stale screen cannot clear a newer
     * attachment.
     */
    fun detach(view: WebView) {
        if (webView === view) {
            webView = null
            webReady = false
        }
    }

    /**
     * Re-sends the state once the page is ready. Earlier pushes do nothing while
     * window.__handoffBridge is still undefined, because of the && guard.
     */
    fun onWebReady() {
        val view = webView ?: return
        view.post {
            webReady = true
            evaluateState(view)
        }
    }

    fun pushState() {
        val view = webView ?: return
        view.post { evaluateState(view) }
    }

    fun pushTimerTick(elapsed: String) {
        val view = webView ?: return
        // Quoting turns the text into a JSON string literal, which is also a valid JavaScript
        // string.
        val formatted = JSONObject.quote(elapsed)
        view.post {
            view.evaluateJavascript(
                "window.__handoffBridge && window.__handoffBridge.onTimerTick($formatted)",
                null,
            )
        }
    }

    private fun evaluateState(view: WebView) {
        val json = HandoffStatePayload.toJson(IncomingCallManager.sessionSnapshot()).toString()
        view.evaluateJavascript(
            "window.__handoffBridge && window.__handoffBridge.onState($json)",
            null,
        )
    }
}
