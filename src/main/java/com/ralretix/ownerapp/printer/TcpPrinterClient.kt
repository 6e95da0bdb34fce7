/*
 * Sends raw bytes to a networked printer over a new TCP connection on each call. Port 9100 and a
 * 3-second timeout are the defaults. Failures before any bytes go out raise
 * PrinterConnectionException. Failures once the output stream is open raise
 * UnknownAfterWriteException, because the printer may already hold some of the data.
 */
package com.ralretix.ownerapp.printer

import java.net.InetSocketAddress
import java.net.Socket

class TcpPrinterClient(
    private val host: String,
    private val port: Int = DEFAULT_PORT,
    private val timeoutMillis: Int = DEFAULT_TIMEOUT_MILLIS,
) {
    /**
     * Only opens and closes a connection; it sends no data.
     */
    fun testConnection() {
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), timeoutMillis)
            }
        } catch (error: Exception) {
            throw PrinterConnectionException(host, port, error)
        }
    }

    fun write(bytes: ByteArray) {
        Socket().use { socket ->
            var writeStarted = false
            try {
                socket.connect(InetSocketAddress(host, port), timeoutMillis)
                socket.soTimeout = timeoutMillis
                // The flag is set before the first byte is written, so errors in write, flush or
                // stream close all count as after-write.
                socket.getOutputStream().use { output ->
                    writeStarted = true
                    output.write(bytes)
                    output.flush()
                }
            } catch (error: Exception) {
                if (writeStarted) {
                    throw UnknownAfterWriteException(
                        PrinterConnectionError.afterWriteMessage(host, port, error),
                        error,
                    )
                }
                // Errors during connect or while opening the stream end up here.
                throw PrinterConnectionException(host, port, error)
            }
        }
    }

    companion object {
        const val DEFAULT_PORT = 9100
        const val DEFAULT_TIMEOUT_MILLIS = 3000
    }
}
