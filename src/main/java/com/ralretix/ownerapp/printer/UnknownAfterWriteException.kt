/*
 * Thrown when a send fails after writing has started, so delivery is uncertain.
 */
package com.ralretix.ownerapp.printer

class UnknownAfterWriteException(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
