/*
 * Possible states of a print job, from claim to acknowledgement or failure.
 */
package com.ralretix.ownerapp.printer

enum class PrintJobState {
    CLAIMED,
    PRINTED_LOCAL,
    ACK_PENDING,
    ACKED,
    FAILED
}
