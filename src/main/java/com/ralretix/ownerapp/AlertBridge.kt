package com.ralretix.ownerapp

import android.content.Context
import android.webkit.JavascriptInterface
import com.ralretix.ownerapp.sip.CallbackAlertManager

/**
 * 콜백 알림 울림을 JS 에서 끄는 다리. 앱 출처에서 호출된 경우에만 동작한다.
 */
class AlertBridge(
    private val context: Context,
    private val isAppOrigin: () -> Boolean,
) {
    @JavascriptInterface
    fun stopCallbackAlert(callId: String) {
        // JavaScript can call this from any loaded page, so calls from other origins return
        // without stopping the alert.
        if (!isAppOrigin()) return
        CallbackAlertManager.stop(callId)
    }
}
