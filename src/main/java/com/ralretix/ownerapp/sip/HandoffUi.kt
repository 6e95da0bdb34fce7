/*
 * Builds the intent that opens the handoff ring screen.
 */
package com.ralretix.ownerapp.sip

import android.content.Context
import android.content.Intent

/** Which Activity hosts the handoff WebView ringing UI. */
object HandoffUi {

    fun ringActivityClass(): Class<*> {
        return HandoffWebActivity::class.java
    }

    /**
     * NEW_TASK lets callers without an Activity start the screen. HandoffWebActivity reads the mic
     * extra back and answers the call once permission is granted.
     */
    fun ringActivityIntent(context: Context, requestMic: Boolean = false): Intent {
        return Intent(context, ringActivityClass())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .apply {
                if (requestMic) {
                    putExtra("com.ralretix.ownerapp.sip.EXTRA_REQUEST_MIC", true)
                }
            }
    }
}
