package com.ralretix.ownerapp.sip

/**
 * SIP 자격증명.
 */
data class SipCredentials(
    val domain: String,
    val server: String,
    val transport: String,
    val username: String,
    val password: String,
    val outboundProxy: String,
    val srtp: Boolean = false,
    val srtpMode: String = "dtls",
    val bridgeToken: String,
)
