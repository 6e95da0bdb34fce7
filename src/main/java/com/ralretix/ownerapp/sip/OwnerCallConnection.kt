/*
 * A self-managed Telecom connection using VoIP audio that forwards each of its Telecom callbacks
 * to IncomingCallManager. Both answer overloads answer the call the same way.
 */
package com.ralretix.ownerapp.sip

import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause

/** ConnectionService handle for the incoming call. */
class OwnerCallConnection : Connection() {
    init {
        connectionProperties = PROPERTY_SELF_MANAGED
        setAudioModeIsVoip(true)
        // Adds mute to the existing capabilities rather than replacing them.
        connectionCapabilities = connectionCapabilities or
            Connection.CAPABILITY_MUTE
    }

    override fun onShowIncomingCallUi() {
        IncomingCallManager.onShowIncomingCallUi()
    }

    override fun onAnswer() {
        IncomingCallManager.answerFromUser()
    }

    override fun onAnswer(videoState: Int) {
        IncomingCallManager.answerFromUser()
    }

    override fun onReject() {
        IncomingCallManager.declineFromUser()
    }

    override fun onDisconnect() {
        IncomingCallManager.hangupFromUser()
    }

    override fun onCallAudioStateChanged(state: CallAudioState?) {
        IncomingCallManager.onAudioStateChanged(state)
    }

    /**
     * Reports the disconnect cause before destroy releases the connection.
     */
    fun finishWith(cause: Int) {
        setDisconnected(DisconnectCause(cause))
        destroy()
    }
}
