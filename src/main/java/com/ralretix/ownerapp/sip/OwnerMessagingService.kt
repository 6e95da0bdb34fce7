/*
 * Routes each push. Data with a non-blank handoffId becomes a Handoff, which rings when its state
 * is ringing and is cancelled otherwise. Any other data starts the looping callback alert when it
 * names a callback_required ticket with a call id.
 */
package com.ralretix.ownerapp.sip

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives ring, cancel and callback pushes, and new FCM tokens. */
class OwnerMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val handoff = handoffFromFcmData(data)
        if (handoff != null) {
            if (handoff.state == "ringing") {
                IncomingCallManager.onIncomingRinging(this, handoff)
            } else {
                // Any state other than ringing, including an unexpected one, is treated as a
                // server cancel.
                IncomingCallManager.onServerCancel(handoff.id)
            }
            return
        }
        val callId = data["callId"]
        if (data["ticketType"] == "callback_required" && !callId.isNullOrBlank()) {
            CallbackAlertManager.start(this, callId)
        }
    }

    override fun onNewToken(token: String) {
        TokenRefreshWorker.register(this, token)
    }
}
