/*
 * Signals an HTTP 409 reply, carrying the server's message or a fallback.
 */
package com.ralretix.ownerapp.sip

class HandoffConflictException(message: String) : Exception(message)
