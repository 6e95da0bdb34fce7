package com.ralretix.ownerapp

import android.webkit.JavascriptInterface

/**
 * Sign-in bridge for the web app; every call is gated by isAppOrigin.
 */
class AuthBridge(
    private val serverClientId: String,
    private val isAppOrigin: () -> Boolean,
    private val onSignIn: () -> Unit,
) {
    /**
     * False off the app origin or when no server client ID is set, so JS can hide sign-in.
     */
    @JavascriptInterface
    fun isAvailable(): Boolean =
        isAppOrigin() && serverClientId.isNotBlank()

    @JavascriptInterface
    fun signIn() {
        if (isAppOrigin()) {
            onSignIn()
        }
    }
}
