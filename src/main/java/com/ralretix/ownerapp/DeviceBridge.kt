package com.ralretix.ownerapp

import android.content.Context
import android.webkit.JavascriptInterface
import com.ralretix.ownerapp.sip.HandoffWebHost
import com.ralretix.ownerapp.sip.IncomingCallManager

/**
 * Device and call-control bridge for the web app; every call is gated by isAppOrigin.
 */
class DeviceBridge(
    private val context: Context,
    private val isAppOrigin: () -> Boolean,
) {
    /**
     * Other origins get an empty string instead of the stored identifier.
     */
    @JavascriptInterface
    fun getDeviceId(): String =
        if (isAppOrigin()) DeviceIdentity.get(context) else ""

    /** JS ringing overlay actions. */
    @JavascriptInterface
    fun accept() {
        // Every call action is a no-op for other origins, so a foreign page cannot answer, end or
        // change a call.
        if (isAppOrigin()) IncomingCallManager.answerFromUser()
    }

    @JavascriptInterface
    fun decline() {
        if (isAppOrigin()) IncomingCallManager.declineFromUser()
    }

    /** In-call hangup. */
    @JavascriptInterface
    fun hangup() {
        if (isAppOrigin()) IncomingCallManager.hangupFromUser()
    }

    @JavascriptInterface
    fun toggleMute() {
        if (isAppOrigin()) IncomingCallManager.toggleMute()
    }

    @JavascriptInterface
    fun toggleSpeaker() {
        if (isAppOrigin()) IncomingCallManager.toggleSpeaker()
    }

    /** Signals that the web app is ready to receive state pushes. */
    @JavascriptInterface
    fun ready() {
        // Tells HandoffWebHost the page can take state pushes; gated like the call actions.
        if (isAppOrigin()) HandoffWebHost.onWebReady()
    }
}
