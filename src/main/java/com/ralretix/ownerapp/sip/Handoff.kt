package com.ralretix.ownerapp.sip

/**
 * One ringing handoff from the server, as parseHandoff and handoffFromFcmData build it.
 */
data class Handoff(
    val id: String,
    val state: String,
    val callerNumber: String,
    val displayTitle: String,
    val displayLine: String,
    val callerDisplayHint: String,
    val displayBullets: List<String>,
    val ringTimeoutSeconds: Int,
    val ringStartedAtMillis: Long?,
    val isVip: Boolean,
) {
    /** The name Telecom shows: the display hint, else the title, else null. */
    fun callerLabel(): String? =
        callerDisplayHint.takeIf { it.isNotBlank() } ?: displayTitle.takeIf { it.isNotBlank() }

    /** The name the call screen shows, falling back to the caller number. */
    fun callerName(): String = callerLabel() ?: callerNumber
}

/** What the answer call returns: the updated handoff and the SIP credentials for the bridge. */
data class AnswerResult(
    val handoff: Handoff,
    val sip: SipCredentials,
)
