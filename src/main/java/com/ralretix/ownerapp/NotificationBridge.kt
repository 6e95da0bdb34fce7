/*
 * Exposed to a WebView page through @JavascriptInterface. The result is always returned as a JSON
 * string with a success flag, plus a message code when the call is refused.
 */
package com.ralretix.ownerapp

import android.app.NotificationManager
import android.content.Context
import android.webkit.JavascriptInterface
import org.json.JSONException
import org.json.JSONObject

/**
 * Cancels this app's active status-bar notifications tagged "handoff_missed" or "call_notify".
 */
class NotificationBridge(
    private val context: Context,
    private val isAppOrigin: () -> Boolean
) {
    @JavascriptInterface
    @Throws(JSONException::class)
    fun clearReadNotifications(): String {
        // The origin check runs first, so a page from another origin gets blocked_origin and
        // nothing is cancelled.
        if (!isAppOrigin()) {
            return JSONObject()
                .put("success", false)
                .put("message", "blocked_origin")
                .toString()
        }

        val manager = context.getSystemService(NotificationManager::class.java)
            ?: return JSONObject()
                .put("success", false)
                .put("message", "no_manager")
                .toString()

        val targetTags = setOf("handoff_missed", "call_notify")
        // Both tag and id are needed to cancel a tagged notification. When nothing matches, the
        // call still reports success true.
        val activeTargets = manager.activeNotifications.filter { it.tag in targetTags }
        activeTargets.forEach { active ->
            manager.cancel(active.tag, active.id)
        }

        return JSONObject().put("success", true).toString()
    }
}
