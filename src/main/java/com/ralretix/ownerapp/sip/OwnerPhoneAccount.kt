/*
 * Registers the app's self-managed PhoneAccount with Telecom and asks Telecom to ring handoffs on
 * it. Both functions build the same handle from OwnerConnectionService and ACCOUNT_ID, so Telecom
 * sends the incoming call to that service. The service then reads the handoff id back out of
 * EXTRA_HANDOFF_ID. addIncomingCall relies on ensureRegistered having registered the account.
 */
package com.ralretix.ownerapp.sip

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log

/** The self-managed PhoneAccount that incoming handoffs ring through. */
object OwnerPhoneAccount {
    private const val TAG = "ralretix-sip"
    private const val ACCOUNT_ID = "ralretix-owner"
    /**
     * Key under which the handoff id travels through Telecom to OwnerConnectionService.
     */
    const val EXTRA_HANDOFF_ID = "com.ralretix.ownerapp.sip.EXTRA_HANDOFF_ID"

    private fun handle(context: Context): PhoneAccountHandle =
        PhoneAccountHandle(ComponentName(context, OwnerConnectionService::class.java), ACCOUNT_ID)

    fun ensureRegistered(context: Context) {
        val telecom = context.getSystemService(TelecomManager::class.java) ?: return
        val account = PhoneAccount.builder(handle(context), "Ralretix")
            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
            .build()
        // A failed registration is only logged, and the app carries on without the account.
        runCatching { telecom.registerPhoneAccount(account) }
            .onFailure { Log.w(TAG, "phone account registration failed", it) }
    }

    /** Asks Telecom to ring the handoff; false where Telecom refuses it. */
    fun addIncomingCall(context: Context, handoff: Handoff): Boolean {
        val telecom = context.getSystemService(TelecomManager::class.java) ?: return false
        val extras = Bundle().apply {
            putString(EXTRA_HANDOFF_ID, handoff.id)
            putParcelable(
                TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                Uri.fromParts(PhoneAccount.SCHEME_TEL, handoff.callerNumber, null),
            )
        }
        return try {
            // Any exception from Telecom is logged and returned as false, so this function never
            // throws.
            telecom.addNewIncomingCall(handle(context), extras)
            true
        } catch (error: Exception) {
            Log.w(TAG, "telecom refused incoming call ${handoff.id}", error)
            false
        }
    }
}
