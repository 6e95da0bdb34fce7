package com.ralretix.ownerapp

/**
 * Result of an invite code check: accepted, or rejected with the message to show.
 */
sealed class InviteVerification {
    object Accepted : InviteVerification()

    data class Rejected(val message: String) : InviteVerification()
}
