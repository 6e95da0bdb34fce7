package com.ralretix.ownerapp.sip

import android.app.Activity

/** Keeps whether the call screen is showing. */
object CallUiVisibility {
    @Volatile
    var showing: Boolean = false
        private set

    fun onScreenStarted(activity: Activity) {
        showing = true
    }

    fun onScreenStopped(activity: Activity) {
        showing = false
    }
}
