package com.ralretix.ownerapp.sip

import java.security.MessageDigest

/**
 * SHA-256 hex digest of a session cookie header, so a session can be compared without keeping
 * the cookie. Null for a null or blank header.
 */
fun fingerprintSession(cookie: String?): String? {
    if (cookie.isNullOrBlank()) return null
    return MessageDigest.getInstance("SHA-256")
        .digest(cookie.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
