/*
 * Builds the Telecom connection for a handoff that was rung through OwnerPhoneAccount. It reads
 * the handoff id back from the request extras and hands either the ringing connection or the
 * failure to IncomingCallManager.
 */
package com.ralretix.ownerapp.sip

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

/** Answers Telecom's incoming calls on the owner PhoneAccount with an OwnerCallConnection. */
class OwnerConnectionService : ConnectionService() {
    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): Connection {
        val connection = OwnerCallConnection()
        connection.setAddress(request?.address, TelecomManager.PRESENTATION_ALLOWED)
        // The connection is already ringing when IncomingCallManager receives it.
        connection.setRinging()
        IncomingCallManager.attachConnection(this, handoffId(request), connection)
        return connection
    }

    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ) {
        IncomingCallManager.onConnectionFailed(handoffId(request))
    }

    /**
     * A missing request, extras bundle or id gives an empty string, not null.
     */
    private fun handoffId(request: ConnectionRequest?): String =
        request?.extras?.getString(OwnerPhoneAccount.EXTRA_HANDOFF_ID).orEmpty()
}
