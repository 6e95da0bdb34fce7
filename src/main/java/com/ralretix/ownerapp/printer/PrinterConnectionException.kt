/*
 * Wraps a connection failure with a message built by PrinterConnectionError.
 */
package com.ralretix.ownerapp.printer

class PrinterConnectionException(
    host: String,
    port: Int,
    cause: Throwable
) : RuntimeException(PrinterConnectionError.message(host, port, cause), cause)
